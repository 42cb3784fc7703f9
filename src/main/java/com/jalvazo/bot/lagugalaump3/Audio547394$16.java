package com.jalvazo.bot.lagugalaump3;

/**
 * Progress listener for a track info request.
 */
final class Audio547394$16 implements ResolverTask.ProgressListener {

    final AudioItem item;
    final Audio547394 audio;

    /**
     * Keeps the activity and item so the callbacks can update that activity's track info.
     */
    Audio547394$16(final Audio547394 audio_, final AudioItem item_) {
        audio = audio_;
        item = item_;
    }
    /**
     * Called with the resolved source.
     * Shows the track info for the item.
     *
     * @param source    resolved source.
     */
    @Override
    public final void onResolved(final ResolvedSource source) {
        // The item and source are passed on unchanged. Display is left to showTrackInfo.
        audio.showTrackInfo(item, source);

    }
    /**
     * Called with intermediate results of the request.
     *
     * @param html      fetched text.
     * @param stage     stage or error code.
     */
    @Override
    public final void onProgress(final String html, final int stage) {
        // Retain the text only for codes -3 and -1.
        if (stage == -3 || stage == -1) {
            // For other stages, lastHtml keeps its previous value.
            audio.lastHtml = html;
        }

    }
}
