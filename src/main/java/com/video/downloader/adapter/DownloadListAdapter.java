/*
 * Shows a list of Video items as RecyclerView cards, each with a title, a thumbnail loaded through
 * Glide and a delete icon. Tapping a thumbnail stores that video in the static Video.video field
 * and opens VideoDetailActivity with the video URL as an extra. Tapping delete asks for
 * confirmation, treats the video URL as a local file path and deletes that file, dropping the row
 * only when the deletion succeeds. The adapter works on the caller's list itself, so addVideo and
 * deletions change that same list and then redraw every row.
 */
package com.video.downloader.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.video.downloader.R;
import com.video.downloader.VideoDetailActivity;
import com.video.downloader.model.Video;
import com.video.downloader.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadListAdapter extends RecyclerView.Adapter<DownloadListAdapter.VideoCardViewHolder> {

    /**
     * The constructor replaces this initial list with the one passed in, so the caller's list is
     * the one that gets changed.
     */
    private List<Video> videos = new ArrayList<>();

    private Context context;

    public DownloadListAdapter(Context context, List<Video> videos) {
        this.context = context;
        this.videos = videos;
    }

    /**
     * notifyDataSetChanged redraws every row, not just the appended one.
     */
    public void addVideo(Video video) {
        this.videos.add(video);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }


    @Override
    public VideoCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.item_video, parent, false);
        return new VideoCardViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final VideoCardViewHolder holder, final int i) {
        final Video video = videos.get(i);
        holder.title.setText(video.getName());
        holder.thumbnail_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Video.video = video;
                Intent intent = new Intent(context, VideoDetailActivity.class);
                intent.putExtra("videoUrl", video.getVideoUrl());
                // NEW_TASK lets startActivity work when context is not an Activity, such as the
                // application context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                AppUtils.admobDisplay(context);
            }
        });

        // Visibility is set on every bind so a recycled row always shows the icon.
        holder.ivDelete.setVisibility(View.VISIBLE);
        holder.ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteDialog(i);
            }
        });

        // Posting defers the load until after layout, so getWidth and getHeight return measured
        // sizes for the override; before layout they would be zero.
        holder.itemView.post(new Runnable() {
            @Override
            public void run() {
                // With DiskCacheStrategy.NONE thumbnails are not kept in Glide's disk cache, so a
                // rebound row loads its image from the source again.
                Glide.with(context).load(video.getImageUrl()).
                        asBitmap().
                        override(holder.itemView.getWidth(), holder.itemView.getHeight())
                        .placeholder(R.color.black)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .dontAnimate()
                        .into(holder.thumbnail_image);
            }
        });
    }

    /**
     * Holds the views of one item_video row; creationDate and duration are declared but never
     * looked up here, so they stay null.
     */
    public class VideoCardViewHolder extends RecyclerView.ViewHolder {

        public TextView title, creationDate, duration;
        public ImageView thumbnail_image, ivDelete;

        public VideoCardViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.video_title);

            thumbnail_image = view.findViewById(R.id.thumbnail_image);
            ivDelete = view.findViewById(R.id.iv_delete);
        }
    }

    /**
     * The "No" button has no listener and only closes the dialog.
     */
    public void showDeleteDialog(final int pos) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Confirm Delete")
                .setMessage("Are you sure you want to delete it.")
                .setNegativeButton("No", null)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The index is read when "Yes" is tapped, so pos must still point at the
                        // same video at that moment.
                        String path = videos.get(pos).getVideoUrl();
                        File file = new File(path);
                        // If File.delete returns false, the list and the screen are left
                        // unchanged.
                        if (file.delete()) {
                            videos.remove(pos);
                            notifyDataSetChanged();
                        }
                    }
                })
                .create();
        dialog.show();
    }
}
