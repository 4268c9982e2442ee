package com.ralnobex.public_transport.lib.utils;

import android.content.Context;

final class FileUtils$1 implements Runnable {
    Context context;
    FileUtils.WriteObjsCallback callback;
    FileUtils.FileObjsStaticInfo info;

    @Override
    public void run() {
        // The boolean result of the save is dropped, so failures show up only in the log.
        FileUtils.saveObjsToFile(this.context, this.info, this.callback);
    }
}
