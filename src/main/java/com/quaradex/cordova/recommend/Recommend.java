/*
 * Publishes the first section of a JSON feed as a preview channel row on the Android TV home
 * screen through the TvContractCompat content provider. execute accepts only the "echo" action and
 * does the work on Cordova's thread pool. The channel id lives in the activity's private
 * SharedPreferences: on the first run the channel is inserted, its id stored, made browsable and
 * given a logo, while on later runs the channel's existing preview programs are deleted instead.
 * Each tile is then inserted as a movie preview program; a parse or insert failure logs and ends
 * the work, and no result is sent to the callback context.
 */
package com.quaradex.cordova.recommend;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.media.tv.Channel;
import android.support.media.tv.ChannelLogoUtils;
import android.support.media.tv.PreviewProgram;
import android.support.media.tv.TvContractCompat;
import android.util.Log;

import eu.evnotra.androidtv.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Recommend extends CordovaPlugin {
  private static final String TAG = "Recommend";

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
    Log.d(TAG, "Recommend - initialize");
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

    // true is returned as soon as the work is scheduled, so it only means the action was
    // recognised; other actions return false.
    if("echo".equals(action)) {
      // A missing first argument throws JSONException out of execute on the calling thread, before
      // anything is scheduled.
      final String feed = args.getString(0);

      cordova.getThreadPool().execute(new Runnable() {
        @Override
        public void run() {
          Log.d(TAG, "Recommend - execute" + feed);

          JSONArray tiles;
          String rowTitle;
          // 0. Parse feed and take the first section
          try
          {
            // A missing key, or an empty sections array at getJSONObject(0), throws JSONException,
            // which ends the run before the provider is touched.
            JSONObject json = new JSONObject(feed);
            JSONArray sections = json.getJSONArray("sections");
            JSONObject section = sections.getJSONObject(0);
            tiles = section.getJSONArray("tiles");
            rowTitle = section.getString("title");
          }
          catch (JSONException e)
          { Log.e(TAG, "JSON parse exception!");
            return; }

          // 1. Get the app's context
          Context context = cordova.getActivity().getApplicationContext();

          // 2. Create a channel
          SharedPreferences sharedPref = cordova.getActivity().getPreferences(Context.MODE_PRIVATE);
          // -1 marks that no channel has been created yet; this literal key must stay equal to
          // CHANNEL_ID_PREF_NAME, which is used when the id is written.
          long channelId = sharedPref.getLong("HBO_GO_CHANNEL_ID", -1);
          final String CHANNEL_ID_PREF_NAME = "HBO_GO_CHANNEL_ID";
          Log.d(TAG, "Channel ID="+Long.toString(channelId));
          if (channelId == -1) {
            // 2.1 Build channel
            Uri defaultAppLinkUri = Uri.parse("evnotra://init");
            Channel.Builder builder = new Channel.Builder();
            // The section title becomes the channel name only at creation; later runs with another
            // title do not rename it.
            builder.setType(TvContractCompat.Channels.TYPE_PREVIEW)
                .setDisplayName(rowTitle)
                .setAppLinkIntentUri(defaultAppLinkUri);

            // 2.2 Create channel
            Uri chanUri = context.getContentResolver().insert(
                TvContractCompat.Channels.CONTENT_URI, builder.build().toContentValues());

            // A null or empty URI means the insert failed; returning before the id is stored makes
            // the next call try creation again.
            if (chanUri == null || chanUri.equals(Uri.EMPTY)) {
              Log.e(TAG, "Insert channel failed");
              return; }

            // 2.3 Store the channel id and make the channel browsable
            Log.d(TAG, "Channel creation successful" + chanUri.toString());
            // parseId reads the row id from the last path segment of the returned URI.
            channelId = ContentUris.parseId(chanUri);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong(CHANNEL_ID_PREF_NAME, channelId);
            // commit writes synchronously, which blocks only this pool thread.
            editor.commit();

            TvContractCompat.requestChannelBrowsable(context, channelId);
            // 2.4 Save a channel logo
            int drawableId = R.drawable.recommendicon;
            // The logo is decoded and stored only on the run that creates the channel.
            Bitmap bm = BitmapFactory.decodeResource(context.getResources(), drawableId);
            ChannelLogoUtils.storeChannelLogo(context, channelId, bm);
          } else {
            // 2.5 Clear the previews of the current channel

            // 2.5.1 Build a cursor for the preview url for the current channel
            Uri channelUri = TvContractCompat.buildPreviewProgramsUriForChannel(channelId);
            // Index 0 is _ID and index 1 is the title; the cursor reads below rely on these
            // positions.
            final String[] PROGRAMS_MAP_PROJECTION = {TvContractCompat.PreviewPrograms._ID,
                TvContractCompat.PreviewPrograms.COLUMN_TITLE};

            // 2.5.2 Iterate through the preview program ids
            try (Cursor cursor = context.getContentResolver().query(
                channelUri, PROGRAMS_MAP_PROJECTION, null, null, null)) {
              // If the query returns null, nothing is deleted and the new tiles are added
              // alongside any old ones.
              if (cursor != null) {
                while (cursor.moveToNext()) {
                  // Rows whose title is null are kept; only titled programs are deleted.
                  if (!cursor.isNull(1)) {
                    long programId = cursor.getLong(0);

                    // 2.5.3 Delete the previous previews
                    Uri deleteUri = TvContractCompat.buildPreviewProgramUri(programId);
                    context.getContentResolver().delete(deleteUri, null, null);
                  } else {
                    Log.d(TAG, "cursor is null!");
                  }
                }
              }
            }
          }
          // Tiles are inserted in array order; if the third of five lacks "subtitle", the first
          // two stay inserted and the rest are skipped.
          for(int i = 0; i < tiles.length(); i++)
          {
            try
            {
              // 3. Build preview program
              JSONObject tile = tiles.getJSONObject(i);
              // 3.1. Extract the tile's image and deep link
              Log.d(TAG, "Recommend - step4");

              final Uri posterArtUri = Uri.parse(tile.getString("image_url"));

              // The tile's deeplinkUrl is appended verbatim to the app's custom scheme prefix.
              final Uri videoDeepLink = Uri.parse("evnotra://"+tile.getString("deeplinkUrl"));

              // 3.2 Build a preview program with required fields
              PreviewProgram.Builder builder = new PreviewProgram.Builder();
              // title, subtitle, image_url and deeplinkUrl are all required, since getString
              // throws JSONException on a missing key.
              builder.setChannelId(channelId).setType(TvContractCompat.PreviewProgramColumns.TYPE_MOVIE)
                  .setTitle(tile.getString("title"))
                  .setDescription(tile.getString("subtitle"))
                  .setPosterArtUri(posterArtUri)
                  .setIntentUri(videoDeepLink);

              Log.d(TAG, "Recommend - step5");
              // 3.3 Insert the constructed preview program into the database
              Uri progUri = context.getContentResolver().insert(
                  TvContractCompat.PreviewPrograms.CONTENT_URI, builder.build().toContentValues());

              // 3.4 Insert state check
              if (progUri == null || progUri.equals(Uri.EMPTY)) {
                Log.e(TAG, "Insert program failed");
                // Returning here leaves the programs already inserted in this run in place.
                return; }
              else {
                Log.d(TAG, "Insert program succeed." + progUri.toString());
              }
            } catch (JSONException e)
            { Log.e(TAG, "JSON parse exception!");
              return; }
          }
        }
      });
      return true;
    } else {
      return false;
    }
  }
}
