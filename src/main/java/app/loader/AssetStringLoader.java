/*
 * Reads one asset into a string on a background thread and keeps it in text. Start and force-load
 * requests hand back the kept string directly when it is non-empty, and run a background load only
 * otherwise. A failed read is logged, and the load returns whatever text already held.
 */
package app.loader;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import app.text.StringHelper;

import app.util.AppUtils;
import app.util.DebugFlags;

import java.io.IOException;

import javax.annotation.Nullable;

import roboguice.util.Strings;

/**
 * Loader for string contents of an asset. One time loader. The result is cached and if a load is
 * requested but the data has already loaded will return that result.
 */
public class AssetStringLoader extends AsyncTaskLoader<String> {
    @Nullable
    public String text;
    @NonNull
    public final String assetName;

    public AssetStringLoader(@NonNull Context context, @NonNull String assetName) {
        super(context);
        this.assetName = assetName;
    }

    @Override
    public String loadInBackground() {
        try {
            // text changes only on a successful read; after an IOException it keeps its earlier
            // value, which is null before the first success.
            text = AppUtils.readAssetString(assetName);
        } catch (IOException e) {
            if (!DebugFlags.loggingDisabled) {
                Log.e("EulaLoader", StringHelper.newBuilderWith("Exception while loading asset string ").append(assetName).toString(), e);
            }
        }
        return text;
    }

    @Override
    public void onForceLoad() {
        // An asset that reads as empty counts as not loaded, so every request reloads it.
        if (Strings.isEmpty(text)) {
            super.onForceLoad();
        } else {
            deliverResult(text);
        }
    }

    @Override
    public void onStartLoading() {
        if (Strings.isEmpty(text)) {
            // Calls super directly, so the start path uses the same check as onForceLoad without
            // going through the override.
            super.onForceLoad();
        } else {
            deliverResult(text);
        }
    }

    @Override
    public void onStopLoading() {
        // The kept text survives a stop, so the next start delivers it without reading again.
        cancelLoad();
    }
}
