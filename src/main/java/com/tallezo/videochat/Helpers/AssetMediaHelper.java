package com.tallezo.videochat.Helpers;

import android.content.Context;
import android.net.Uri;

import c.b.a.a.x3.j;
import c.b.a.a.x3.u;

public class AssetMediaHelper {

    public static Uri buildAssetSource(String fileName, Context context) {
        u dataSpec = new u(Uri.parse("asset:///" + fileName));
        j assetDataSource = new j(context);
        try {
            assetDataSource.e(dataSpec);
        } catch (j.a_2 e) {
            e.printStackTrace();
        }
        return assetDataSource.l();
    }
}
