/*
 * Stand-in for the support library's android.support.media.tv.TvContractCompat, which no registry
 * here serves: only the members that Recommend calls, handing on to android.media.tv.TvContract.
 */
package android.support.media.tv;

import android.content.Context;
import android.media.tv.TvContract;
import android.net.Uri;
import android.provider.BaseColumns;

public final class TvContractCompat {
    private TvContractCompat() {
    }

    public static Uri buildPreviewProgramUri(long previewProgramId) {
        return TvContract.buildPreviewProgramUri(previewProgramId);
    }

    public static Uri buildPreviewProgramsUriForChannel(long channelId) {
        return TvContract.buildPreviewProgramsUriForChannel(channelId);
    }

    /**
     * This calls the platform on every API level. The support library skips the call below API 26.
     */
    public static void requestChannelBrowsable(Context context, long channelId) {
        TvContract.requestChannelBrowsable(context, channelId);
    }

    public static final class Channels {
        public static final Uri CONTENT_URI = TvContract.Channels.CONTENT_URI;
        public static final String TYPE_PREVIEW = TvContract.Channels.TYPE_PREVIEW;

        private Channels() {
        }
    }

    public interface PreviewProgramColumns {
        int TYPE_MOVIE = TvContract.PreviewPrograms.TYPE_MOVIE;
    }

    public static final class PreviewPrograms implements BaseColumns, PreviewProgramColumns {
        public static final Uri CONTENT_URI = TvContract.PreviewPrograms.CONTENT_URI;
        public static final String COLUMN_TITLE = TvContract.PreviewPrograms.COLUMN_TITLE;

        private PreviewPrograms() {
        }
    }
}
