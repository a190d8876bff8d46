package com.tallezo.videochat.Helpers;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.upstream.AssetDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

public class AssetMediaHelper {

    public static Uri buildAssetSource(String fileName, Context context) {
        DataSpec dataSpec = new DataSpec(Uri.parse("asset:///" + fileName));
        AssetDataSource assetDataSource = new AssetDataSource(context);
        try {
            assetDataSource.open(dataSpec);
        } catch (AssetDataSource.AssetDataSourceException e) {
            e.printStackTrace();
        }
        Uri uri = assetDataSource.getUri();
        try {
            // Closed before returning, so only the Uri outlives the opened asset.
            assetDataSource.close();
        } catch (AssetDataSource.AssetDataSourceException e) {
            e.printStackTrace();
        }
        return uri;
    }
}
