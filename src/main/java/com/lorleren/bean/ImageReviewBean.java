package com.lorleren.bean;

/**
 * One entry of the local image picker: the MediaStore image id and the path of its thumbnail.
 */
public class ImageReviewBean {
    private int imageID;
    private String thumbnailPath;

    public int getImageID() {
        return imageID;
    }

    public void setImageID(int imageID) {
        this.imageID = imageID;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }
}
