// Stand-in for the book-recognition SDK's recognition result.
package com.visiontalk.basesdk.api.mode;

public class VTBRBookDataModel {
    public static final int PAGE_COVER = 0;

    public int bookId;
    public int pageNum;
    public BookInfo bookInfo;

    public static class BookInfo {
        private int bookId;
        private String bookName;
        private String isbn;
        private String publisher;
        private String author;
        private String description;
        private String thumbnailCoverImage;

        public BookInfo(int bookId, String bookName, String isbn, String publisher, String author,
                        String description, String thumbnailCoverImage) {
            this.bookId = bookId;
            this.bookName = bookName;
            this.isbn = isbn;
            this.publisher = publisher;
            this.author = author;
            this.description = description;
            this.thumbnailCoverImage = thumbnailCoverImage;
        }

        public int getBookId() {
            return bookId;
        }

        public String getBookName() {
            return bookName;
        }

        public String getIsbn() {
            return isbn;
        }

        public String getPublisher() {
            return publisher;
        }

        public String getAuthor() {
            return author;
        }

        public String getDescription() {
            return description;
        }

        public String getThumbnailCoverImage() {
            return thumbnailCoverImage;
        }
    }
}
