package com.ni.lovebook.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ni.lovebook.R;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Client of the binding server: ads, app update, device binding, book upload and similar books.
 * The server address is R.string.binding_server_url. Callbacks arrive on the main thread.
 */
public class BindingManager {
    private static BindingManager instance;
    private Api api;

    public static synchronized BindingManager getInstance() {
        if (instance == null) {
            instance = new BindingManager();
        }
        return instance;
    }

    /**
     * Builds Retrofit once, on first use. The callback executor is set explicitly because Retrofit
     * only picks the main thread itself when it detects the Android platform.
     */
    private synchronized Api api(Context ctx) {
        if (api == null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(ctx.getString(R.string.binding_server_url))
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable r) {
                            handler.post(r);
                        }
                    })
                    .build();
            api = retrofit.create(Api.class);
        }
        return api;
    }

    public void getAd(Context ctx, Callback<Message<List<adBean>>> cb) {
        api(ctx).getAd().enqueue(cb);
    }

    /**
     * @param type     client type, "3" for this app
     * @param deviceId SDK device id
     */
    public void checkUpdate(Context ctx, String type, Callback<Message<UpdateBean>> cb, String deviceId) {
        api(ctx).checkUpdate(type, deviceId).enqueue(cb);
    }

    /**
     * Binds this device with a scanned code; the reply holds the device id to store.
     */
    public void regist(Context ctx, String code, Callback<Message<UDeviceidBean>> cb) {
        api(ctx).regist(code).enqueue(cb);
    }

    /**
     * Uploads the recognised book.
     *
     * @param info  JSON of the recognition result
     * @param extra free text, may be empty
     */
    public void pushBookInfo(Context ctx, String openId, String udeviceid, String info, String extra, Callback<Message> cb) {
        api(ctx).pushBookInfo(openId, udeviceid, info, extra).enqueue(cb);
    }

    /**
     * Gets the code this device was registered with; the stored device id is sent along.
     */
    public void getQrcode(Context ctx, String openId, Callback<Message<Qrcode>> cb) {
        api(ctx).getQrcode(SharedPrefsUtil.getUDeviceid(ctx), openId).enqueue(cb);
    }

    public void getBaseBookId(Context ctx, int bookId, Callback<Message<BaseBookId>> cb) {
        api(ctx).getBaseBookId(bookId).enqueue(cb);
    }

    public void getSimilarBookList(Context ctx, int baseBookId, Callback<Message<List<BookInfo>>> cb) {
        api(ctx).getSimilarBookList(baseBookId).enqueue(cb);
    }

    public void setSimilarBookPriority(Context ctx, int bookId, String openId, Callback<Message> cb) {
        api(ctx).setSimilarBookPriority(bookId, openId).enqueue(cb);
    }

    private interface Api {
        @GET("ad")
        Call<Message<List<adBean>>> getAd();

        @GET("update")
        Call<Message<UpdateBean>> checkUpdate(@Query("type") String type, @Query("deviceId") String deviceId);

        @FormUrlEncoded
        @POST("regist")
        Call<Message<UDeviceidBean>> regist(@Field("code") String code);

        @FormUrlEncoded
        @POST("book/push")
        Call<Message> pushBookInfo(@Field("openId") String openId, @Field("udeviceid") String udeviceid,
                                   @Field("info") String info, @Field("extra") String extra);

        @GET("qrcode")
        Call<Message<Qrcode>> getQrcode(@Query("udeviceid") String udeviceid, @Query("openId") String openId);

        @GET("book/base")
        Call<Message<BaseBookId>> getBaseBookId(@Query("bookId") int bookId);

        @GET("book/similar")
        Call<Message<List<BookInfo>>> getSimilarBookList(@Query("baseBookId") int baseBookId);

        @FormUrlEncoded
        @POST("book/priority")
        Call<Message> setSimilarBookPriority(@Field("bookId") int bookId, @Field("openId") String openId);
    }

    /**
     * Reply envelope: code is the status ("0000" or "0" on success), msg explains a failure.
     */
    public static class Message<T> {
        private String code;
        private String msg;
        private T data;

        public String getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }

        public T getData() {
            return data;
        }
    }

    /**
     * An ad: an image shown for a number of seconds.
     */
    public static class adBean implements Serializable {
        private String image_url;
        private int duration;

        public String getImage_url() {
            return image_url;
        }

        /** Show time in seconds. */
        public int getDuration() {
            return duration;
        }

        @Override
        public String toString() {
            return "adBean{" + image_url + ", " + duration + "s}";
        }
    }

    public static class UpdateBean {
        private String download_url;
        private String client_useragent;

        public String getDownload_url() {
            return download_url;
        }

        /** The newest version code, as text. */
        public String getClient_useragent() {
            return client_useragent;
        }
    }

    public static class UDeviceidBean {
        private String u_deviceid;
        private String active_qrcode;

        public String getU_deviceid() {
            return u_deviceid;
        }

        public String getActive_qrcode() {
            return active_qrcode;
        }
    }

    public static class Qrcode {
        private String qrcode;

        public String getQrcode() {
            return qrcode;
        }
    }

    public static class BaseBookId {
        private int baseBookId;

        public int getBaseBookId() {
            return baseBookId;
        }
    }

    public static class BookInfo {
        private int bookId;
        private String name;
        private String isbn;
        private String publisher;
        private String cover;
        private String author;
        private String description;
        private String thumbnailUrl;

        public BookInfo(int bookId, String name, String isbn, String publisher, String cover, String author,
                        String description, String thumbnailUrl) {
            this.bookId = bookId;
            this.name = name;
            this.isbn = isbn;
            this.publisher = publisher;
            this.cover = cover;
            this.author = author;
            this.description = description;
            this.thumbnailUrl = thumbnailUrl;
        }

        public int getBookId() {
            return bookId;
        }

        public String getName() {
            return name;
        }

        public String getPublisher() {
            return publisher;
        }

        public String getAuthor() {
            return author;
        }

        public String getThumbnailUrl() {
            return thumbnailUrl;
        }
    }
}
