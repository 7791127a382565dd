/*
 * Holds one list entry's name, image location and video location, fixed at construction; the
 * public static video field is a shared slot any code can set.
 */
package com.video.downloader.model;

public class Video {

    public static Video video;

    private String name;
    private String imageUrl;
    private String videoUrl;

    public Video(String name, String imageUrl, String videoUrl) {
        this.name = name;
        this.imageUrl = imageUrl;
        this.videoUrl = videoUrl;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }
}
