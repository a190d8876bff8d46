/*
 * Hands out asset file names at random, with no repeats until every file with a given suffix has
 * been used once, and then starts a new round. There are two singletons, created lazily, one for
 * names ending _video.mp4 and one for _audio.mp3. Each scans the root of the assets folder once,
 * on first access, with the Context given then.
 */
package com.tallezo.videochat.Helpers;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class RandomAssetPicker {

    private ArrayList<String> allFiles;
    private ArrayList<String> availableFiles;
    private ArrayList<String> usedFiles;
    private Random random = new Random();
    private static RandomAssetPicker videoPicker;
    private static RandomAssetPicker audioPicker;

    public static RandomAssetPicker getVideoPicker(Context context) {
        if (videoPicker == null) {
            videoPicker = new RandomAssetPicker(new ArrayList<String>(), context, "_video.mp4");
        }
        return videoPicker;
    }

    public static RandomAssetPicker getAudioPicker(Context context) {
        if (audioPicker == null) {
            audioPicker = new RandomAssetPicker(new ArrayList<String>(), context,
                    "_audio.mp3");
        }
        return audioPicker;
    }

    /**
     * Names in usedItems are taken out of the available pool; both factories pass an empty list.
     */
    private RandomAssetPicker(ArrayList<String> usedItems, Context context, String fileType) {
        usedFiles = usedItems;
        try {
            filterAssets(context.getAssets().list(""), fileType);
            for (String file : usedFiles) {
                availableFiles.remove(file);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void filterAssets(String[] allAssets, String fileType) {
        allFiles = new ArrayList<>();
        availableFiles = new ArrayList<>();
        for (String asset: allAssets) {
            if (asset.endsWith(fileType)) {
                allFiles.add(asset);
                availableFiles.add(asset);
            }
        }
    }

    public String nextFile() {
        // An empty pool is refilled from the full list and the used list is reset; with no
        // matching assets at all the pool stays empty and nextInt(0) throws
        // IllegalArgumentException.
        if (availableFiles.size() == 0) {
            availableFiles = new ArrayList<>(allFiles);
            usedFiles.clear();
        }
        int fileIndex = random.nextInt(availableFiles.size());
        String nextFile = availableFiles.get(fileIndex);
        availableFiles.remove(nextFile);
        usedFiles.add(nextFile);
        return nextFile;
    }
}
