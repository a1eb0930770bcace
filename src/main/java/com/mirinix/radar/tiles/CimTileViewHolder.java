/*
 * Base holder for radar tiles. Subclasses keep their own typed adapter field and override
 * getAdapter, setAdapter, onBindAdapter and expectedAdapterType. setNewAdapter stores an adapter
 * and then binds it. Images load through the shared Glide request, and each target started by
 * loadImage is recorded so that onClearAdapter can cancel them all before the holder is reused.
 */
package com.mirinix.radar.tiles;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.mirinix.radar.RadarInteractionInterface;
import com.mirinix.radar.models.CimTileAdapter;

import java.util.ArrayList;
import java.util.List;

public class CimTileViewHolder extends RecyclerView.ViewHolder {

    protected RadarInteractionInterface mActionHandler;
    protected Context mContext;
    protected DrawableTypeRequest<Uri> mImageLoader;

    /**
     * Grows with each successful loadImage call and is emptied only by onClearAdapter.
     */
    protected List<Target> mImageTargets;

    public CimTileViewHolder(View itemView, DrawableTypeRequest<Uri> defaultImageLoader, RadarInteractionInterface actionHandler) {

        super(itemView);

        //handler
        mActionHandler = actionHandler;

        //context
        mContext = this.itemView.getContext();

        //glide request
        mImageLoader = defaultImageLoader;

        mImageTargets = new ArrayList<>();

    }

    /**
     * Order matters: subclass binds read the adapter field that setAdapter fills, so binding first
     * would use the previous adapter or null.
     */
    public void setNewAdapter(CimTileAdapter newAdapter){
        setAdapter(newAdapter);
        onBindAdapter();
    }

    /**
     * Returns the lowercased text after the last dot. It returns null when there is no dot or the
     * dot is the first or last character. For example, "Banner.GIF" gives "gif" and "a.b.png"
     * gives "png", while ".gif" and "image." give null.
     */
    protected String getImageUrlExtension(@Nullable String urlString) {
        String extension = null;

        if (urlString != null) {
            int dot = urlString.lastIndexOf('.');
            if (dot > 0 && dot < urlString.length() - 1) {
                extension = urlString.substring(dot + 1).toLowerCase();
            }
        }

        return extension;
    }

    protected void loadImage(@Nullable Uri imageUri, @Nullable ImageView imageView) {
        loadImage(imageUri, imageView, null, null, null);
    }

    /**
     * Uses one resource as the fallback, error and placeholder image.
     */
    protected void loadImage(@Nullable Uri imageUri, @Nullable ImageView imageView, int resourceId) {
        loadImage(imageUri, imageView, resourceId, resourceId, resourceId);
    }

    protected void loadImage(@Nullable Uri imageUri, @Nullable ImageView imageView, @Nullable Integer fallbackResourceId, @Nullable Integer errorResourceId, @Nullable Integer placeholderResourceId) {
        // A null uri or view starts no load and records no target.
        if (imageUri != null && imageView != null) {

            GenericRequestBuilder requestBuilder;
            // Only the last path segment is checked, so the host and query string do not affect
            // the gif test.
            String lastSegment = imageUri.getLastPathSegment();
            String extension = getImageUrlExtension(lastSegment);

            // A "gif" extension loads as an animated GIF; any other or missing extension loads as
            // a bitmap.
            if (extension != null && extension.contentEquals("gif")) {
                requestBuilder = mImageLoader.asGif().load(imageUri);
            } else {
                requestBuilder = mImageLoader.asBitmap().load(imageUri);
            }

            if (fallbackResourceId != null) {
                requestBuilder = requestBuilder.fallback(fallbackResourceId);
            }

            if (errorResourceId != null) {
                requestBuilder = requestBuilder.error(errorResourceId);
            }

            if (placeholderResourceId != null) {
                requestBuilder = requestBuilder.placeholder(placeholderResourceId);
            }

            Target target = requestBuilder.into(imageView);
            // Keeping the target lets onClearAdapter call Glide.clear on it, cancelling a load
            // still running when the holder is reused.
            mImageTargets.add(target);
        }
    }

    public void onClearAdapter(){
    	
            for (Target target : mImageTargets) {
                Glide.clear(target);
            }

            mImageTargets.clear();
    }
    
    /**
     * The default bind does nothing; subclasses call super first and then fill their own views.
     */
    protected void onBindAdapter(){

	}

    public CimTileAdapter getAdapter(){

		return null;
	}
    
    public void setAdapter(CimTileAdapter adapter){

	}

    public Class<? extends CimTileAdapter> expectedAdapterType(){

        return CimTileAdapter.class;
    }
}
