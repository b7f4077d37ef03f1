package com.fenvator.laguinkachristiemp3offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader keeps it as a JSON file among the app's files, and
 * PlaylistExpander builds one from string arrays.
 */
public class Playlist {

    static class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    String id;
    String title;
    String author;
    String description;
    String artwork;
    String category;
    final List<Track> tracks = new ArrayList<Track>();

    private Playlist() {
    }

    /**
     * The playlist of the loader's finished load.
     */
    Playlist(PlaylistLoader loader, Context context) {
        JSONObject json = loader.json;
        id = json.optString("id", null);
        title = json.optString("title", null);
        author = json.optString("author", null);
        description = json.optString("description", null);
        artwork = json.optString("artwork", null);
        category = json.optString("category", null);
        JSONArray array = json.optJSONArray("tracks");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            if (track != null) {
                tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                        track.optString("description", null), track.optString("type", null)));
            }
        }
    }

    static class PlaylistLoader {
        enum LoaderState { PENDING, RUNNING, LOADED, CANCELLED, FAILED }

        volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the loaded file was written.
         */
        long loadedAt;
        private JSONObject json;
        private final Playlist playlist;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isLoaded() {
            return state == LoaderState.LOADED;
        }

        /**
         * A missing file throws FileNotFoundException, an unreadable one IOException, and both
         * leave the state FAILED.
         */
        void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                InputStream in = context.openFileInput(filename);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) > 0) bytes.write(buffer, 0, count);
                    json = new JSONObject(bytes.toString("UTF-8"));
                    loadedAt = json.getLong("savedAt");
                }
                catch (JSONException ex) {
                    throw new IOException("Not a playlist: " + filename, ex);
                }
                finally {
                    in.close();
                }
            }
            catch (IOException ex) {
                state = LoaderState.FAILED;
                throw ex;
            }
            if (state == LoaderState.RUNNING) state = LoaderState.LOADED;
        }

        /**
         * Writes the playlist with the time of writing, which a later load reads as loadedAt.
         */
        void save(Context context, String filename) throws IOException {
            try {
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("author", playlist.author).put("description", playlist.description)
                        .put("artwork", playlist.artwork).put("category", playlist.category);
                JSONArray array = new JSONArray();
                for (Track track : playlist.tracks) {
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                json.put("tracks", array).put("savedAt", System.currentTimeMillis());
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finally {
                    out.close();
                }
            }
            catch (JSONException ex) {
                throw new IOException(ex);
            }
        }
    }

    static class PlaylistExpander {
        enum ExpanderState { PENDING, RUNNING, EXPANDED }

        volatile ExpanderState state = ExpanderState.PENDING;
        String author;
        String description;
        String artwork;
        String category;
        private final Playlist playlist = new Playlist();
        private volatile boolean cancelled;

        PlaylistExpander(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        /**
         * Adds one track an entry. After cancel() it stops and stays RUNNING, which tells its
         * callers that it was cut short.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpanderState.RUNNING;
            for (int i = 0; i < files.length; i++) {
                if (cancelled) return this;
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            state = ExpanderState.EXPANDED;
            return this;
        }

        Playlist build() {
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.category = category;
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }
    }
}
