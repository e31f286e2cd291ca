/*
 * Drives the camera preview screen. The host activity pushes recognition results and UI events in
 * through the IMainActivityListener callbacks, and the fragment answers with calls to the
 * recognition SDK manager, the audio controller and BindingManager network requests. A newly
 * recognized book fills the info panel and uploads the result as JSON, and getBaseBookId then
 * feeds getSimilarBookList, which fills infoList and reveals the More button. Play and pause state
 * lives in tvPlay's tag, which click handlers change through AudioDelayHandler messages delayed
 * 300 ms. onActivityCreated must run before the SDK manager and the network monitor can be used.
 */
package com.ni.lovebook.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.ni.lovebook.R;
import com.ni.lovebook.activity.BRBaseActivity;
import com.ni.lovebook.activity.BRMainU3dActivity;
import com.ni.lovebook.camera.CameraPreview;
import com.ni.lovebook.constant.SysAudioConstant;
import com.ni.lovebook.dialog.ReadRecordDialog;
import com.ni.lovebook.dialog.SimilarBooksDialog;
import com.ni.lovebook.feature.MobEventRecord;
import com.ni.lovebook.listener.IClickCoverListener;
import com.ni.lovebook.listener.IMainActivityListener;
import com.ni.lovebook.utils.AntiShakeUtils;
import com.ni.lovebook.utils.BindingManager;
import com.ni.lovebook.utils.ButtonUtils;
import com.ni.lovebook.utils.CheckUtil;
import com.ni.lovebook.utils.LogUtils;
import com.ni.lovebook.utils.NetworkMonitor;
import com.ni.lovebook.utils.ProtectEyeModuleUtils;
import com.ni.lovebook.utils.SharedPrefsUtil;
import com.visiontalk.basesdk.VTBaseSDKManager;
import com.visiontalk.basesdk.api.mode.VTBRBookDataModel;
import com.visiontalk.vtbrsdk.VTBRSDKManager;
import com.visiontalk.vtbrsdk.audio.VTAudioCtrl;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PreviewFragment extends BaseFragment implements IMainActivityListener, View.OnClickListener {
    public static final String TAG = PreviewFragment.class.getSimpleName();

    private TextView tvPlay, tvReplay;
    private ImageView tvReadRecode;
    private ImageView ivBook;
    private CameraPreview svPreview;
    private LinearLayout llBookInfo, llDownloadState;
    private ProgressBar pbDownloadProgress;
    private TextView tvBookName;
    private TextView tvAuthor;
    private TextView tvPublisher;
    private TextView tvNoBook;
    private View mView;
    private SimilarBooksDialog similarBooksDialog;
    private boolean isMute = false;

    private View viewBg;
    private ReadRecordDialog mRecordDialog;
    private NetworkMonitor networkMonitor;
    /**
     * Last recognized book ID. 0 means none yet, which also stops a double-tap on mView from
     * scheduling the re-darkening.
     */
    private int bookId = 0;
    private TextView mTvMore;

    /**
     * Similar books from the last successful getSimilarBookList response, handed to
     * SimilarBooksDialog; each response replaces the list rather than adding to it.
     */
    List<BindingManager.BookInfo> infoList = new ArrayList<>();
    /**
     * Book shown in the info panel. It is set by recognition or by picking a similar cover, and
     * its thumbnail is passed to the More dialog.
     */
    private BindingManager.BookInfo mBookinfo;
    /**
     * Written by getBaseBookId's response and read by getSimilarBookList, so the list request only
     * runs after this is stored.
     */
    private int baseBookId;

    /**
     * viewBg should be set before a double-tap or a recognition happens, because both paths hand
     * it to ProtectEyeModuleUtils without checking it for null.
     */
    public void setViewBg(View viewBg) {
        this.viewBg = viewBg;
    }

    private VTBRSDKManager mVTBRSDKManager;

    /**
     * Message codes understood by AudioDelayHandler.
     */
    public static final int HANDLER_AUDIO_DELAY = 1;
    public static final int HANDLER_AUDIO_PAUSE = 2;
    /**
     * Tag values for tvPlay. They are compared with == by identity, so the tag must always be set
     * from these same Integer objects.
     */
    public static final Integer TAG_PLAY = 1;
    public static final Integer TAG_RESUMED = 2;
    public static final Integer TAG_PAUSED = 3;

    /**
     * Created in onCreate and emptied in onDestroy, so no delayed pause or replay message is left
     * to run after the fragment is destroyed.
     */
    private AudioDelayHandler handler;

    public static PreviewFragment newInstance() {
        return new PreviewFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.handler = new AudioDelayHandler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops every pending message and callback, because handleMessage touches views and the
        // SDK manager.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_preview, container, false);
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        networkMonitor = new NetworkMonitor(mActivity);
        // The cast requires the host to be a BRMainU3dActivity. Until this line runs, replayAudio
        // returns early.
        mVTBRSDKManager = ((BRMainU3dActivity) mActivity).getVTBRSDKManager();
        ((BRBaseActivity) mActivity).setActivityListener(this);
    }

    /**
     * Asks for CAMERA alone with request code 1 through the activity; this is separate from the
     * dispatcher's request for three permissions.
     */
    public void requestCameraPermission() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission
                .CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.CAMERA"}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to the dispatcher, which acts only on its own request code.
        PreviewFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    private void initView(View view) {
        // Starts the dispatcher's camera and storage permission check while the views are still
        // being bound.
        PreviewFragmentPermissionsDispatcher.showCameraWithPermissionCheck(this);
        mRecordDialog = new ReadRecordDialog();

        llDownloadState = view.findViewById(R.id.ll_download_state);
        llDownloadState.setVisibility(View.GONE);
        llBookInfo = view.findViewById(R.id.ll_book_info);
        pbDownloadProgress = view.findViewById(R.id.pb_download_progress);
        tvBookName = view.findViewById(R.id.tv_book_name);
        tvNoBook = view.findViewById(R.id.tv_no_book);
        tvAuthor = view.findViewById(R.id.tv_author);
        tvPublisher = view.findViewById(R.id.tv_publisher);

        ivBook = view.findViewById(R.id.iv_book);
        svPreview = view.findViewById(R.id.sv_preview);
        // The surface callback also comes from the host, which again must be a BRMainU3dActivity.
        svPreview.setSurfaceStateCallback(((BRMainU3dActivity) mActivity).getSurfaceStateCallback());

        tvPlay = view.findViewById(R.id.tv_play);
        tvReplay = view.findViewById(R.id.tv_replay);
        tvReadRecode = view.findViewById(R.id.tv_read_recode);

        mView = view.findViewById(R.id.view);
        mTvMore = view.findViewById(R.id.tv_more);

        tvPlay.setOnClickListener(this);
        tvReplay.setOnClickListener(this);
        tvReadRecode.setOnClickListener(this);
        mTvMore.setOnClickListener(this);

        view.findViewById(R.id.iv_back).setOnClickListener(this);
        // INVISIBLE keeps the More button's layout space while it is hidden, until a similar-books
        // response returns at least one book.
        mTvMore.setVisibility(View.INVISIBLE);
        requestCameraPermission();

        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a fast double-tap counts. It brightens viewBg, and once a book is
                // recognized (bookId not 0) it darkens it again after 5 * 1000 = 5000 ms.
                if (ButtonUtils.isFastDoubleClick(R.id.view)) {
                    ProtectEyeModuleUtils.getInstance().windowLight(viewBg);
                    if (bookId == 0) {
                        return;
                    }
                    viewBg.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            ProtectEyeModuleUtils.getInstance().windowDark(viewBg);
                        }
                    }, 5 * 1000);
                }
            }
        });
        //页面载入后延迟播放音频
        mView.postDelayed(new Runnable() {

            @Override
            public void run() {
                // This runs 400 ms after the view is built. If onActivityCreated has not set
                // mVTBRSDKManager yet, there is no network, or the screen is gone, nothing plays.
                if (isAdded())
                    replayAudio();
            }
        }, 400);

    }

    @Override
    public void onClick(final View v) {
        if (AntiShakeUtils.isInvalidClick(v)) return;

        // The view stays disabled only while this synchronous handler runs and is re-enabled at
        // the end; clicks rejected by AntiShakeUtils return before that.
        v.setEnabled(false);

        switch (v.getId()) {
            case R.id.iv_back:
                getActivity().finish();
                break;

            case R.id.tv_play:
                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_BTN_EF_CLICK);

                // While voice audio plays, a tap queues the pause 300 ms later through the
                // handler, after the click sound has started. Otherwise it resumes at once, but
                // only when the tag shows a pause.
                if (VTAudioCtrl.getInstance().isVoicePlaying()) {
                    handler.sendEmptyMessageDelayed(HANDLER_AUDIO_PAUSE, 300);
                } else if (tvPlay.getTag() == TAG_PAUSED) {
                    actionResume();
                }
                break;

            case R.id.tv_replay:
                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_BTN_EF_CLICK);
                // Replay is likewise delayed 300 ms, through HANDLER_AUDIO_DELAY.
                handler.sendEmptyMessageDelayed(HANDLER_AUDIO_DELAY, 300);
                break;

            case R.id.tv_read_recode:
                showReadRecordDialog();
                break;

            case R.id.tv_more:

                // Uses the dialog held in the field first, then one kept in the child fragment
                // manager under its class-name tag, and builds a new one only when neither exists.
                if (similarBooksDialog == null) {
                    similarBooksDialog = (SimilarBooksDialog) getChildFragmentManager().findFragmentByTag(SimilarBooksDialog.class.getSimpleName());

                    if (similarBooksDialog == null) {
                        similarBooksDialog = new SimilarBooksDialog();
                    }
                }

                // Repeated taps open at most one copy. mBookinfo is already set here, because the
                // button only shows after a recognition that also filled it.
                if (!similarBooksDialog.isAdded() && !similarBooksDialog.isVisible() && !similarBooksDialog.isRemoving()) {
                    similarBooksDialog.show(getChildFragmentManager(),
                            SimilarBooksDialog.class.getSimpleName(), mBookinfo.getThumbnailUrl(), infoList, new IClickCoverListener() {
                                @Override
                                public void onItem(BindingManager.BookInfo info) {
                                    //进行点击 相似书籍图片重新识别

                                    if (info != null) {
                                        // Picking a cover replaces the panel contents and makes
                                        // the SDK recognize again as that book ID; bookId itself
                                        // is not changed here.
                                        mBookinfo = info;
                                        String bookName = CheckUtil.generateBookName(info.getName(), 10);
                                        tvBookName.setText(getString(R.string.book_name, bookName));
                                        tvPublisher.setText(getString(R.string.publisher, info.getPublisher()));
                                        tvAuthor.setText(getString(R.string.author, info.getAuthor()));
                                        Glide.with(getActivity()).load(info.getThumbnailUrl()).placeholder(R.color.guide_login_1).into(ivBook);
                                        mVTBRSDKManager.setRecognizeImplBookId(info.getBookId());
                                        mVTBRSDKManager.reRecognize();
                                    }

                                }
                            });
                }

                break;

            default:
                break;
        }

        v.setEnabled(true);
    }

    @Override
    public void notifyRecognizeResult(VTBRBookDataModel vtbrBookDataModel) {
        // Results that arrive before the views are bound (llBookInfo null) or that carry no model
        // are ignored.
        if (vtbrBookDataModel == null || this.llBookInfo == null) {
            return;
        }
        //识别到书籍时，显示书籍信息
        if (vtbrBookDataModel.bookInfo != null) {
            tvNoBook.setVisibility(View.GONE);
            llBookInfo.setVisibility(View.VISIBLE);
            // With bookId 0, any result refreshes the panel, even one whose ID is also 0. With
            // bookId 12, a repeat of book 12 skips the refresh, upload and eye reset but still
            // reaches the isNewBook check below.
            if (bookId == 0 || bookId != vtbrBookDataModel.bookInfo.getBookId()) {
                bookId = vtbrBookDataModel.bookInfo.getBookId();
                //识别成功后 应该显示书籍，将书籍分屏 还原启用
                ProtectEyeModuleUtils.getInstance().touchWindow(getActivity(), viewBg);
                // The ID comes from the model's own bookId, not from bookInfo, and the thumbnail
                // cover URL fills both the fifth and the last argument.
                mBookinfo = new BindingManager.BookInfo(vtbrBookDataModel.bookId, vtbrBookDataModel.bookInfo.getBookName(),
                        vtbrBookDataModel.bookInfo.getIsbn(),
                        vtbrBookDataModel.bookInfo.getPublisher(),
                        vtbrBookDataModel.bookInfo.getThumbnailCoverImage(),
                        vtbrBookDataModel.bookInfo.getAuthor(),
                        vtbrBookDataModel.bookInfo.getDescription(),
                        vtbrBookDataModel.bookInfo.getThumbnailCoverImage());

                String bookName = CheckUtil.generateBookName(vtbrBookDataModel.bookInfo.getBookName(), 10);
                tvBookName.setText(getString(R.string.book_name, bookName));
                tvPublisher.setText(getString(R.string.publisher, vtbrBookDataModel.bookInfo.getPublisher()));
                tvAuthor.setText(getString(R.string.author, vtbrBookDataModel.bookInfo.getAuthor()));
                Glide.with(getActivity()).load(vtbrBookDataModel.bookInfo.getThumbnailCoverImage()).placeholder(R.color.guide_login_1).into(ivBook);
                // The whole model is serialized with Gson and uploaded. A successful response is
                // only logged, and a failure is ignored.
                String sRecognizeResult = new Gson().toJson(vtbrBookDataModel);
                uploadBookInfo(sRecognizeResult);

            }
            // This check is separate from the refresh above. The activity decides whether the book
            // is new, and only then does the similar-books chain start, using the bookId just
            // stored.
            if (((BRBaseActivity) mActivity).isNewBook(vtbrBookDataModel.bookInfo.getBookId())) {

                getBaseBookId();

            }

        }

    }

    @Override
    public void notifyUIChange(int value, int type) {
        LogUtils.d(TAG, "index=" + value + ", type=" + type);
        switch (type) {
            // This is download progress, and value is the percentage. The panel hides only at
            // exactly 100, so a download that stops earlier leaves it showing.
            case -3:
                llDownloadState.setVisibility(View.VISIBLE);
                LogUtils.d(TAG, "progress=" + value);
                LogUtils.d(TAG, "check1=" + llDownloadState.getVisibility());
                pbDownloadProgress.setProgress(value);
                if (value == 100) {
                    llDownloadState.setVisibility(View.GONE);
                }
                break;

            case -2:
                // The order matters here: resetPlayCtrl clears the tag to null, so TAG_PLAY must
                // be set after it, or the next pause would be refused.
                if (value == 3) {
                    resetPlayCtrl();
                    tvPlay.setTag(TAG_PLAY);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void notifyResetPlayCtrl() {
        resetPlayCtrl();
    }

    /**
     * Builds the reading-record link from the open ID, the device ID and the saved registration QR
     * code. With no saved code it calls getQrcode instead, and that callback shows the dialog.
     */
    private void showReadRecordDialog() {
        if (mRecordDialog == null) {
            return;
        }

        if (mRecordDialog.isAdded()) {
            return;
        }
        String sqrCode = SharedPrefsUtil.getRegistQRCod(mActivity);

        if (TextUtils.isEmpty(sqrCode)) {
            // 如果qrcode为空，再次进行请求
            getQrcode();

        } else {
            // 否则直接弹窗
            String str = "http://qrcode-host.example/wxh5/#/qrcode?openId="
                    + VTBaseSDKManager.getInstance().getOpenID() + "&deviceid=" + VTBaseSDKManager.getInstance().getDeviceID()
                    + "&qrcode=" + sqrCode;

            if (mRecordDialog.isAdded()) {
                mRecordDialog.dismiss();
            } else {
                mRecordDialog.show(getChildFragmentManager(), "ReadRecordDialogFragment", str);
            }
        }
    }

    /**
     * 上传书籍信息
     */

    private void uploadBookInfo(String info) {
        BindingManager.getInstance().pushBookInfo(getActivity(),
                mVTBRSDKManager.getOpenID(), SharedPrefsUtil.getUDeviceid(getActivity()),
                info, "", new Callback<BindingManager.Message>() {
                    @Override
                    public void onResponse(Call<BindingManager.Message> call, Response<BindingManager.Message> response) {
                        LogUtils.e(TAG, "书籍信息上传成功");

                    }

                    @Override
                    public void onFailure(Call<BindingManager.Message> call, Throwable t) {

                    }
                });
    }

    /**
     * 获取二维码
     */

    private void getQrcode() {
        BindingManager.getInstance().getQrcode(getActivity(), "", new Callback<BindingManager.Message<BindingManager.Qrcode>>() {
            @Override
            public void onResponse(Call<BindingManager.Message<BindingManager.Qrcode>> call, Response<BindingManager.Message<BindingManager.Qrcode>> response) {
                // Here success means the code "0000", unlike the "0" checked by the book-ID
                // requests. A null body or any other code leaves the screen unchanged.
                if (response.body() != null && "0000".equals(response.body().getCode())) {
                    String qrcode = response.body().getData().getQrcode();
                    String str = "http://qrcode-host.example/wxh5/#/qrcode?openId="
                            + VTBaseSDKManager.getInstance().getOpenID() + "&deviceid=" + VTBaseSDKManager.getInstance().getDeviceID()
                            + "&qrcode=" + qrcode;

                    // If the dialog is already attached, it is dismissed instead of being shown a
                    // second time.
                    if (mRecordDialog.isAdded()) {
                        mRecordDialog.dismiss();
                    } else {
                        mRecordDialog.show(getChildFragmentManager(), "ReadRecordDialog", str);
                    }

                }
            }

            @Override
            public void onFailure(Call<BindingManager.Message<BindingManager.Qrcode>> call, Throwable t) {
                // The error toast appears only while the fragment is attached to an activity.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 获取相似书籍
     */

    private void getBaseBookId() {
        BindingManager.getInstance().getBaseBookId(getActivity(), bookId, new Callback<BindingManager.Message<BindingManager.BaseBookId>>() {
            @Override
            public void onResponse(Call<BindingManager.Message<BindingManager.BaseBookId>> call, Response<BindingManager.Message<BindingManager.BaseBookId>> response) {
                // Success needs code "0" and non-null data. The base ID is stored in the field
                // before getSimilarBookList reads it.
                if (response.body() != null && response.body().getCode().equals("0")
                        && response.body().getData() != null) {
                    baseBookId = response.body().getData().getBaseBookId();
                    LogUtils.e("callback1", new Gson().toJson(response.body().getData()));

                    getSimilarBookList();
                }

            }

            // Failures are silent, so the More button keeps its previous state.
            @Override
            public void onFailure(Call<BindingManager.Message<BindingManager.BaseBookId>> call, Throwable t) {

            }
        });
    }


    private void getSimilarBookList() {
        BindingManager.getInstance().getSimilarBookList(getActivity(), baseBookId, new Callback<BindingManager.Message<List<BindingManager.BookInfo>>>() {
            @Override
            public void onResponse(Call<BindingManager.Message<List<BindingManager.BookInfo>>> call, Response<BindingManager.Message<List<BindingManager.BookInfo>>> response) {
                // A successful response with a null or empty list hides More again. Any other code
                // keeps the previous list and visibility.
                if (response.body() != null && response.body().getCode().equals("0")) {

                    if (response.body().getData() != null && response.body().getData().size() > 0) {
                        LogUtils.e("获取相似书籍", new Gson().toJson(response.body().getData()));

                        mTvMore.setVisibility(View.VISIBLE);
                        infoList = response.body().getData();

                    } else {
                        mTvMore.setVisibility(View.INVISIBLE);
                    }

                }

            }

            @Override
            public void onFailure(Call<BindingManager.Message<List<BindingManager.BookInfo>>> call, Throwable t) {
                if (getActivity() != null)
                    Toast.makeText(getActivity(), t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void replayAudio() {
        // The null check must come first: networkMonitor is created in the same onActivityCreated,
        // so it is also null until then.
        if (mVTBRSDKManager == null || !networkMonitor.checkNetworkAvailable()) {
            return;
        }

        VTAudioCtrl.getInstance().replayPageAudio();
        MobEventRecord.recordClickEvent(R.id.tv_replay);
        // After a replay the tag is null, so pausing stays refused until notifyUIChange sets
        // TAG_PLAY.
        resetPlayCtrl();
    }

    private void actionPause() {
        // Pause is accepted only from TAG_PLAY or TAG_RESUMED; a null tag or a paused state
        // returns at once.
        if (tvPlay.getTag() == null
                || !(tvPlay.getTag() == TAG_PLAY || tvPlay.getTag() == TAG_RESUMED)) {
            return;
        }

        tvPlay.setTag(TAG_PAUSED);
        MobEventRecord.recordClickEvent(MobEventRecord.VIEW_ID_PUASE_AUDIO);
        tvPlay.setText(getString(R.string.play_pouse));
        ((BRBaseActivity) mActivity).pauseAllAudio();
    }

    private void actionResume() {
        if (tvPlay.getTag() == null || tvPlay.getTag() != TAG_PAUSED) {
            return;
        }

        // TAG_RESUMED lets the next tap on play pause again through actionPause.
        tvPlay.setTag(TAG_RESUMED);
        MobEventRecord.recordClickEvent(MobEventRecord.VIEW_ID_RESUME_AUDIO);
        tvPlay.setText(getString(R.string.pouse));
        ((BRBaseActivity) mActivity).resumeAllAudio();
    }

    private void resetPlayCtrl() {
        // Returns early while tvPlay is unbound, for example when a reset callback arrives before
        // onCreateView.
        if (tvPlay == null) {
            return;
        }

        tvPlay.setTag(null);
        tvPlay.setText(getString(R.string.pouse));
    }

    /**
     * Created in onCreate on the main thread, so it uses that thread's looper and both actions run
     * where views may be changed. Other message codes fall through with no action.
     */
    public class AudioDelayHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLER_AUDIO_DELAY:
                    replayAudio();
                    break;

                case HANDLER_AUDIO_PAUSE:
                    actionPause();
                    break;
            }
        }

    }

    void showCamera() {


    }

    void showDeniedForCamera() {


    }
}
