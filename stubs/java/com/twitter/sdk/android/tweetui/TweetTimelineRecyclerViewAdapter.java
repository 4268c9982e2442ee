package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Stand-in for Twitter Kit's timeline RecyclerView adapter (not served here): loads the timeline
 * once on a background thread, then shows each tweet's user name and text in a plain row, styled
 * by the view style set on the builder.
 */
public class TweetTimelineRecyclerViewAdapter extends RecyclerView.Adapter<TweetTimelineRecyclerViewAdapter.TweetViewHolder> {

    private final Context context;
    private final int styleResId;
    private final List<UserTimeline.Tweet> tweets = new ArrayList<>();

    TweetTimelineRecyclerViewAdapter(Context context, UserTimeline timeline, int styleResId) {
        this.context = context;
        this.styleResId = styleResId;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // The timeline is fetched once, here, and never again: there is no refresh and no paging,
        // unlike Twitter Kit, whose adapter loads older tweets as the list nears its end.
        new Thread(() -> {
            try {
                List<UserTimeline.Tweet> loaded = timeline.load();
                mainHandler.post(() -> {
                    tweets.addAll(loaded);
                    notifyDataSetChanged();
                });
            } catch (IOException | JSONException e) {
                Timber.e(e, "Timeline not loaded");
            }
        }, "tweet-timeline").start();
    }

    /**
     * Each row shows only the user name and the text, where Twitter Kit binds a full tweet view
     * with the avatar and media.
     */
    @NonNull
    @Override
    public TweetViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // the view style is each view's default style: a row's background, its texts' colour and size
        LinearLayout row = new LinearLayout(context, null, 0, styleResId);
        row.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding / 2, padding, padding / 2);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView name = new TextView(context, null, 0, styleResId);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        TextView text = new TextView(context, null, 0, styleResId);
        row.addView(name);
        row.addView(text);
        return new TweetViewHolder(row, name, text);
    }

    @Override
    public void onBindViewHolder(@NonNull TweetViewHolder holder, int position) {
        UserTimeline.Tweet tweet = tweets.get(position);
        holder.name.setText(tweet.userName);
        holder.text.setText(tweet.text);
    }

    @Override
    public int getItemCount() {
        return tweets.size();
    }

    static class TweetViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView text;

        TweetViewHolder(LinearLayout row, TextView name, TextView text) {
            super(row);
            this.name = name;
            this.text = text;
        }
    }

    public static class Builder {
        private final Context context;
        private UserTimeline timeline;
        private int styleResId;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTimeline(UserTimeline timeline) {
            this.timeline = timeline;
            return this;
        }

        public Builder setViewStyle(int styleResId) {
            this.styleResId = styleResId;
            return this;
        }

        public TweetTimelineRecyclerViewAdapter build() {
            return new TweetTimelineRecyclerViewAdapter(context, timeline, styleResId);
        }
    }
}
