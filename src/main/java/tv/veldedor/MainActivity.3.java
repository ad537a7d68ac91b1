package tv.veldedor;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Rational;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.ForwardingAudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private volatile long audioDelayUs;
    private Multiview multiview;
    LinearLayout playbackActions;
    ExoPlayer player;
    PlayerView playerView;
    TheaterHost theater;
    private boolean traktPlaybackComplete;
    private boolean vodStarted;
    boolean scrubbing = false;
    boolean vrControls = false;
    boolean touchControls = false;
    boolean resumeActive = false;
    boolean resumePending = false;
    JSONObject currentPlayback = new JSONObject();
    long activityStarted = SystemClock.elapsedRealtime();
    boolean startupFrameReported = false;
    String channelId = "";
    String streamKind = "";
    String playerConfig = "";
    boolean trackDialog = false;
    boolean fullscreen = false;
    boolean foreground = false;
    boolean liveReconnectPending132 = false;
    final LiveRecoveryPolicy liveRecovery = new LiveRecoveryPolicy();
    final PlaybackRecoveryPolicy playbackRecovery126 = new PlaybackRecoveryPolicy();
    long playbackGeneration126 = 0L;
    long lastKnownPosition126 = 0L;
    PlaybackProfile streamProfile126 = PlaybackProfile.choose(false, false, 512, 0L);
    JSONObject streamSettings = new JSONObject();
    final Handler controlsHandler = new Handler(Looper.getMainLooper());
    private String traktPlaybackAction = "";

    void startPlayer(JSONObject playback)throws Exception{
        cancelLiveReconnect132();
        // Bumping the generation makes any retry already posted by onPlayerError drop itself.
        playbackGeneration126 += 1;
        boolean playbackRecovery = playback.optBoolean("playbackRecovery126");
        // A recovery restart keeps the retry counters and last known position and only restarts
        // observation; a new playback resets all three.
        if(!playbackRecovery){ liveRecovery.reset(); playbackRecovery126.reset(); lastKnownPosition126=0; } else playbackRecovery126.restartObservation132();
        hideRecentChannels128();
        hideProgramInformation();
        if(!playbackRecovery) finishTraktPlayback();
        vodStarted=false;
        // At this point currentPlayback still describes the previous item.
        rememberVodPosition();
        controlsHandler.removeCallbacks(saveVodProgress);
        // The playback is copied so later edits to the caller's object do not change
        // currentPlayback.
        currentPlayback=new JSONObject(playback.toString());
        boolean changedLiveChannel=playback.optBoolean("channelStepChange")&&"live".equals(playback.optString("kind"))&&!channelId.equals(playback.optString("channelId"));
        // String.valueOf turns missing settings into "null". The player is reused only when this
        // string matches the previous one, because the renderers factory, codec selector, load
        // control and deinterlace effect are fixed when the player is built.
        String config=String.valueOf(playback.optJSONObject("settings"));

        if(player!=null){
            if(!playerConfig.equals(config)){
                // The view is detached before release so it never holds a released player.
                playerView.setPlayer(null);
                player.release();
                player=null;
            }else{
                player.stop();
                player.clearMediaItems();
            }
        }

        playerConfig=config;
        channelId=playback.optString("channelId");
        streamKind=playback.optString("kind");
        streamSettings=playback.optJSONObject("settings");
        if(streamSettings==null)streamSettings=new JSONObject();
        // The setting in ms is clamped to ±1000 and then stored in µs; 1500 becomes 1_000_000.
        audioDelayUs=clampAudioDelay(streamSettings.optInt("audioDelay"))*1_000L;
        touchControls=TouchInputPolicy.enabled(streamSettings.optString("controlMode","auto"),isTelevision(),
                getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN));
        // Touch control always turns on the VR controls as well.
        vrControls=streamSettings.optBoolean("vrControls",false)||touchControls;
        configureInput();
        streamProfile126=playbackProfile126();

        Uri uri=Uri.parse(playback.getString("url"));

        ResolvingDataSource.Factory dataSourceFactory=streamFactory(uri,playback.optJSONObject("headers"));

        // The buffer setting is in seconds, defaulting to 15, and is clamped to 5000–60000 ms; 2
        // gives 5000 and 90 gives 60000.
        int liveBufferMilliseconds=Math.max(5000,Math.min(60000,streamSettings.optInt("buffer",15)*1000));
        // Playback starts after 1500 ms of buffered media, or 3000 ms after a rebuffer. With time
        // not prioritised, the profile's byte target can stop loading before the time target is
        // reached.
        LoadControl loadControl=new DefaultLoadControl.Builder()
                .setBufferDurationsMs(liveBufferMilliseconds,streamProfile126.maxBufferMs(liveBufferMilliseconds),1500,3000)
                .setTargetBufferBytes(streamProfile126.targetBytes)
                .setPrioritizeTimeOverSizeThresholds(false)
                .build();

        // The codec selector, deinterlace effect and listener are attached only to a newly built
        // player; adding the listener again on reuse would duplicate every callback.
        boolean firstStartup=player==null;
        if(firstStartup){
            player=new ExoPlayer.Builder(this,createRenderersFactory()
                    .setEnableDecoderFallback(true)
                    .setMediaCodecSelector((mimeType,requiresSecureDecoder,requiresTunnelingDecoder)->{
                        // The selector reads the streamSettings field each time it is asked, so it
                        // sees the current settings rather than those at build time.
                        List<MediaCodecInfo> decoders=new ArrayList<>(
                                MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType,
                                        requiresSecureDecoder,requiresTunnelingDecoder));
                        // Software decoders first when the user asked for them
                        if("software".equals(streamSettings.optString("decoder"))){
                            // Boolean ordering puts false first, so c2.android and OMX.google
                            // decoders lead. List.sort is stable, so the default order is kept
                            // within each group.
                            decoders.sort(Comparator.comparing(decoder ->
                                    !decoder.name.startsWith("c2.android.")&&!decoder.name.startsWith("OMX.google.")));
                        }
                        return decoders;
                    }))
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory))
                    .setLoadControl(loadControl)
                    .build();
        }

        if(firstStartup){
            String deinterlace=streamSettings.optString("deinterlace");
            if("top".equals(deinterlace)||"bottom".equals(deinterlace)){
                player.setVideoEffects(Collections.singletonList(
                        new DeinterlaceEffect("bottom".equals(deinterlace))));
            }
        }

        player.setVideoChangeFrameRateStrategy(
                streamSettings.optBoolean("matchFrameRate",true)
                        ?C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS
                        :C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF);

        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(),true);

        player.setTrackSelectionParameters(
                player.getTrackSelectionParameters()
                        .buildUpon()
                        .setPreferredAudioLanguage(streamSettings.optString("audioLanguage","en"))
                        .setPreferredTextLanguage(streamSettings.optString("subtitleLanguage","en"))
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT,!streamSettings.optBoolean("subtitles"))
                        .build());

        applyAspectRatio(streamSettings.optString("resize"));

        playerView.setPlayer(player);
        if(firstStartup)player.addListener(new Player.Listener(){
            @Override
            public void onIsPlayingChanged(boolean isPlaying){
                // Start may fire on every resume; reportTraktPlayback drops exact repeats.
                if(isPlaying&&isOnDemand())reportTraktPlayback("start",false);
                if(isPlaying&&!vodStarted&&isOnDemand()){vodStarted=true;notifyVod("vodStarted");}
                if(playbackActions!=null&&playbackActions.getVisibility()==View.VISIBLE){updateControlIcons();refreshProgress();}
            }
            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady,
                                               int reason){
                // Pausing cancels any pending live reconnect.
                if(!playWhenReady)cancelLiveReconnect132();
                if(!playWhenReady&&vodStarted&&isOnDemand())reportTraktPlayback("pause",false);
            }
            @Override
            public void onPlaybackStateChanged(int state){
                if(state==Player.STATE_ENDED){
                    // The stop with completion is sent before the resume point is erased and
                    // vodEnded is sent.
                    if(vodStarted&&isOnDemand())reportTraktPlayback("stop",true);
                    if(resumeActive){eraseResumePoint();resumeActive=false;controlsHandler.removeCallbacks(saveVodProgress);}
                    if(vodStarted&&isOnDemand())notifyVod("vodEnded");
                }
                if(vrControls&&playbackActions!=null&&playbackActions.getVisibility()==View.VISIBLE)configureInput();
            }
            @Override public void onTimelineChanged(Timeline timeline,int reason){
                if(vrControls&&playbackActions!=null&&playbackActions.getVisibility()==View.VISIBLE)configureInput();
            }
            @Override
            public void onPlayerError(PlaybackException error){
                // While a live reconnect is pending, further errors are ignored so they do not
                // stack a second recovery on top of it.
                if(liveReconnectPending132)return;
                // Errors are reported instead of retried when the app is in the background,
                // playback is paused or suppressed, multiview is open, the user is scrubbing, the
                // error code is not recoverable, or the recovery policy refuses another attempt.
                if(!foreground||!monitoredPlayback126()||resumePending||player==null||!player.getPlayWhenReady()||player.getPlaybackSuppressionReason()!=Player.PLAYBACK_SUPPRESSION_REASON_NONE||multiview!=null||scrubbing||!PlaybackRecoveryPolicy.recoverableError(error.errorCode)||!playbackRecovery126.retry(SystemClock.elapsedRealtime())){try{
                    event("playbackError",new JSONObject().put("message","Playback failed ("+
                            error.getErrorCodeName()+"). Try the other Xtream stream format, check your connection, or select another channel."));
                    Toast.makeText(MainActivity.this,"Playback failed: "+error.getErrorCodeName(),Toast.LENGTH_LONG).show();
                }catch(Exception ignored){}
                    return;
                }
                // Retry only if the same player and playback are still current a second later
                ExoPlayer failedPlayer=player;
                // The player and generation are captured so the delayed retry is skipped if
                // startPlayer ran again or the player was rebuilt within that second.
                long expectedGeneration=playbackGeneration126;
                controlsHandler.postDelayed(()->{
                    if(player!=failedPlayer||playbackGeneration126!=expectedGeneration||!canRecover132())return;
                    recoverPlayback126("player error "+error.getErrorCodeName());
                },1_000);
            }
            @Override public void onRenderedFirstFrame(){
                // The startup frame is reported once per activity, measured from when the activity
                // object was created.
                if(startupFrameReported)return;
                startupFrameReported=true;
                try{event("startupFrame",new JSONObject().put("elapsedMs",
                        SystemClock.elapsedRealtime()-activityStarted));}catch(Exception ignored){}
            }
        });

        // Per-channel choices override the stream settings only when a stored audio language or
        // subtitle-off flag exists for this channel.
        SharedPreferences preferences=getSharedPreferences("tracks",MODE_PRIVATE);
        if(preferences.contains(channelId+":"+C.TRACK_TYPE_AUDIO)||
                preferences.contains(channelId+":textOff")){
            player.setTrackSelectionParameters(
                    player.getTrackSelectionParameters()
                            .buildUpon()
                            .setPreferredAudioLanguage(
                                    preferences.getString(channelId+":"+C.TRACK_TYPE_AUDIO,
                                            streamSettings.optString("audioLanguage","en")))
                            .setPreferredTextLanguage(
                                    preferences.getString(channelId+":"+C.TRACK_TYPE_TEXT,
                                            streamSettings.optString("subtitleLanguage","en")))
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT,
                                    preferences.getBoolean(channelId+":textOff",
                                            !streamSettings.optBoolean("subtitles")))
                            .build());
        }

        // A fresh source factory is built from this call's data source factory, because a reused
        // player's own factory still holds the previous URL's headers.
        MediaSource source=new DefaultMediaSourceFactory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(uri));

        player.setMediaSource(source);

        // Prepare only loads media here; playback does not start on its own.
        player.setPlayWhenReady(false);

        player.prepare();

        if(changedLiveChannel)showChannelChangeInfo135(playback.optString("title"),playback.optString("logo"));
        startVodPlayback(playback);
        configureInput();
        controlsHandler.removeCallbacks(monitorLive);
        // Live monitoring is restarted only while in the foreground, 2 s after start.
        if(foreground&&monitoredPlayback126())controlsHandler.postDelayed(monitorLive,2_000);
    }
    
    void setMultiviewVisible(boolean visible){ if(multiview!=null)multiview.setVisible(visible); }

    void closeMultiview(){ if(multiview!=null)multiview.close(); }

    PlayerView inflateTheaterPlayer(Context context){
        return (PlayerView)LayoutInflater.from(context).inflate(R.layout.theater_player,null);
    }

    private void showMultiview(JSONArray requests)throws Exception{
        if(multiview!=null)throw new IOException("Multiview is already open.");
        // This is sampled before pause, so closing multiview resumes only what was actually
        // playing.
        boolean resumeAfterPause=player!=null&&player.getPlayWhenReady();
        if(player!=null){
            player.pause();
            player.stop();
        }
        Multiview[] viewReference=new Multiview[1];
        Runnable close=()->{
            // A close from an older multiview must not clear a newer one, so only the view this
            // runnable belongs to may reset the field.
            if(multiview!=viewReference[0])return;
            multiview=null;
            if(player!=null){
                player.prepare();
                if(resumeAfterPause&&foreground)player.play();
            }
        };
        viewReference[0]=new Multiview(this);
        multiview=viewReference[0];
        try{
            // If showing fails, the view is closed and the main player restored before the error
            // is rethrown.
            viewReference[0].show(requests,close);
        }catch(Exception error){
            viewReference[0].close();
            close.run();
            throw error;
        }
    }

    ResolvingDataSource.Factory streamFactory(Uri uri,JSONObject headerObject){
        Map<String,String> headers=new HashMap<>();
        if(headerObject!=null){
            Iterator<String> names=headerObject.keys();
            while(names.hasNext()){String name=names.next();headers.put(name,headerObject.optString(name));}
        }

        DefaultHttpDataSource.Factory httpFactory=new DefaultHttpDataSource.Factory()

                        .setConnectTimeoutMs(streamProfile126.constrained?10_000:20_000)
                        .setReadTimeoutMs(streamProfile126.readTimeoutMs)

                        .setUserAgent(headers.getOrDefault("User-Agent","Wulver/0.5.14"))
                        .setAllowCrossProtocolRedirects(false);
        DataSource.Factory baseFactory="squatch-smb".equals(uri.getScheme())
                ?(()->new SmbRecordingStorage.Source(this))
                :new DefaultDataSource.Factory(this,httpFactory);

        // Credentials are only sent to the origin of the stream URL
        return new ResolvingDataSource.Factory(baseFactory,spec->{
            Map<String,String> authorizedHeaders=new HashMap<>(headers);
            if(!Objects.equals(uri.getHost(),spec.uri.getHost())
                    ||!Objects.equals(uri.getScheme(),spec.uri.getScheme())
                    ||uri.getPort()!=spec.uri.getPort()){
                authorizedHeaders.remove("Authorization");
                authorizedHeaders.remove("Cookie");
            }
            return spec.withAdditionalHeaders(authorizedHeaders);
        });
    }

    private static int clampAudioDelay(int milliseconds){
        return Math.max(-1_000,Math.min(1_000,milliseconds));
    }

    private void applyAspectRatio(String mode){
        int resizeMode="fill".equals(mode)?AspectRatioFrameLayout.RESIZE_MODE_ZOOM:
                "stretch".equals(mode)?AspectRatioFrameLayout.RESIZE_MODE_FILL:
                        AspectRatioFrameLayout.RESIZE_MODE_FIT;
        playerView.setResizeMode(resizeMode);
    }

    private void showAspectRatio(){
        if(player==null)return;
        String[] values={"fit","fill","stretch"};
        String[] labels={"Fit to screen","Fill screen (crop)","Stretch to screen"};
        // An unknown or missing mode gives index -1 and falls back to "fit", matching
        // applyAspectRatio's default.
        int current=Math.max(0,Arrays.asList(values).indexOf(streamSettings.optString("resize")));
        trackDialog=true;
        controlsHandler.removeCallbacks(hidePlaybackControls);
        AlertDialog dialog=new TheaterDialogBuilder(this).setTitle("Aspect ratio")
                .setSingleChoiceItems(labels,current,(dialogInterface,which)->{
                    String value=values[which];
                    applyAspectRatio(value);
                    try{
                        streamSettings.put("resize",value);
                        // playerConfig follows the edited settings, so the next startPlayer
                        // compares against the changed value.
                        playerConfig=streamSettings.toString();
                        event("aspectRatioChanged",new JSONObject().put("mode",value));
                    }catch(JSONException error){Log.w("Prometheus","Could not save aspect ratio",error);}
                    dialogInterface.dismiss();
                })
                .setNegativeButton("Close",null).create();
        dialog.setOnDismissListener(dialogInterface->{trackDialog=false;resetControlsTimer();});
        dialog.show();
    }

    private void showAudioSync(){
        if(player==null)return;
        trackDialog=true;
        controlsHandler.removeCallbacks(hidePlaybackControls);
        TextView value=new TextView(this);
        value.setPadding(dp(24),dp(12),dp(24),dp(12));
        LinearLayout content=new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(value);
        LinearLayout controls=new LinearLayout(this);
        content.addView(controls);
        Runnable display=()->value.setText(String.format(Locale.getDefault(),
                "Audio delay  %+d ms",(int)(audioDelayUs/1_000L)));
        display.run();
        for(int step:new int[]{-50,0,50}){
            Button button=new Button(this);
            button.setText(step==0?"Reset":step<0?"\u221250 ms":"+50 ms");
            button.setOnClickListener(ignored->{
                // Reset sets the delay to 0; otherwise the step is added to the current ms and
                // clamped, so 980 plus 50 gives 1000.
                int next=clampAudioDelay(step==0?0:step+(int)(audioDelayUs/1_000L));
                audioDelayUs=next*1_000L;
                display.run();
                try{
                    streamSettings.put("audioDelay",next);
                    playerConfig=streamSettings.toString();
                    event("audioDelayChanged",new JSONObject().put("value",next));
                }catch(JSONException ignored2){}
            });
            controls.addView(button);
        }
        AlertDialog dialog=new TheaterDialogBuilder(this).setTitle("Audio sync")
                .setView(content).setPositiveButton("Done",null).create();
        dialog.setOnDismissListener(dialogInterface->{trackDialog=false;showControls();});
        dialog.show();
    }

    private DefaultRenderersFactory createRenderersFactory(){
        // Passthrough is read once, when the factory is created, so it only affects a player built
        // after that.
        boolean passthrough=streamSettings.optBoolean("audioPassthrough",true);
        return new DefaultRenderersFactory(this){
            @Override
            protected AudioSink buildAudioSink(Context context,boolean enableFloat,boolean enableParams){
                AudioSink sink=super.buildAudioSink(context,enableFloat,enableParams);
                if(sink==null)return null;
                return new ForwardingAudioSink(sink){
                    // Shifts the audio clock by the user's audio delay
                    @Override
                    public long getCurrentPositionUs(boolean sourceEnded){
                        long value=super.getCurrentPositionUs(sourceEnded);
                        // The volatile field is read once because the UI thread can change it
                        // while the audio thread asks for a position.
                        long delay=audioDelayUs;
                        // Long.MIN_VALUE means the sink has no position yet and passes through
                        // unchanged. A 200 ms delay turns 5_000_000 µs into 5_200_000 µs, and the
                        // result never drops below 0.
                        return delay==0||value==Long.MIN_VALUE?value:Math.max(0,value+delay);
                    }
                    // This routes through getFormatSupport so both checks apply the passthrough
                    // rule the same way.
                    @Override public boolean supportsFormat(Format format){
                        return getFormatSupport(format)!=AudioSink.SINK_FORMAT_UNSUPPORTED;
                    }
                    @Override public int getFormatSupport(Format format){
                        // With passthrough off, every non-PCM format is reported unsupported, so
                        // compressed audio is never handed to the sink directly.
                        if(!passthrough&&!MimeTypes.AUDIO_RAW.equals(format.sampleMimeType)) return AudioSink.SINK_FORMAT_UNSUPPORTED;
                        return super.getFormatSupport(format);
                    }
                };
            }
        };
    }

    private void enterPlaybackPip(){
        // Picture-in-picture needs a player and fullscreen, and is skipped while the theater is
        // active; the ratio is fixed at 16:9.
        if(player==null||!fullscreen)return;
        if(theater!=null&&theater.active())return;
        hidePlaybackControls.run();
        try{
            if(!enterPictureInPictureMode(new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(16,9)).build())){
                Toast.makeText(this,"Picture-in-picture is unavailable.",Toast.LENGTH_SHORT).show();
            }
        }catch(IllegalStateException|IllegalArgumentException error){
            Toast.makeText(this,"Picture-in-picture is unavailable.",Toast.LENGTH_SHORT).show();
        }
    }

    private void finishTraktPlayback(){
        // A stop is sent only if playback started and no completion was already reported; the
        // state is then cleared for the next item.
        if(vodStarted&&isOnDemand()&&!traktPlaybackComplete)reportTraktPlayback("stop",false);
        traktPlaybackAction="";
        traktPlaybackComplete=false;
        vodStarted=false;
    }

    private void reportTraktPlayback(String action,boolean completed){
        // A completed session reports nothing more, and the same action is not sent twice in a
        // row, except "pause".
        if(player==null||traktPlaybackComplete||(action.equals(traktPlaybackAction)&&
                !"pause".equals(action)))return;
        JSONObject details=currentPlayback.optJSONObject("vodDetails");
        if(details==null)return;
        long duration=player.getDuration();
        // When the duration is unknown, only "start" or a completion is reported. Progress is
        // position over duration, so 30 of 120 minutes gives 25.
        if(!completed&&duration<=0&&!"start".equals(action))return;
        double progress=completed?100d
                :duration<=0?0d:Math.min(100d,Math.max(0d,player.getCurrentPosition()*100d/duration));
        traktPlaybackAction=action;
        traktPlaybackComplete=completed;
        TraktSync.report(this,action,details,currentPlayback.optJSONObject("traktIdentity"),progress);
    }

    private boolean isOnDemand(){
        return "movie".equals(streamKind)||"episode".equals(streamKind);
    }

    private void notifyVod(String name){
        try{event(name,new JSONObject().put("id",currentPlayback.optString("channelId")));
        }catch(JSONException ignored){}
    }

}
