package tv.veldedor;

import org.json.JSONObject;

/** Carries the resume position into a rebuilt playback request when the stream is seekable. */
final class PlaybackRestart {
    static long position(long playerPosition, long remembered, boolean seekable) {
        // A seekable stream reporting no position yet resumes from the remembered value; negatives
        // become 0.
        return seekable && playerPosition<=0 ? Math.max(0,remembered)
                : Math.max(0,playerPosition);
    }

    static JSONObject request(JSONObject original, long resumeMs, boolean seekable) throws Exception {
        // Copied through toString so the original request is left unchanged.
        JSONObject request=new JSONObject(original.toString()).put("playbackRecovery126",true);
        if(seekable) request.put("recoveryPositionMs126",Math.max(0,resumeMs));
        else request.remove("recoveryPositionMs126");
        return request;
    }
}
