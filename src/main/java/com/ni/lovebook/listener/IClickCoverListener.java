/*
 * Callback for a tap on a book cover, receiving that book's info.
 */
package com.ni.lovebook.listener;

import com.ni.lovebook.utils.BindingManager;

public interface IClickCoverListener {
    /**
     * @param info 书籍信息
     */
    void onItem(BindingManager.BookInfo info);
}
