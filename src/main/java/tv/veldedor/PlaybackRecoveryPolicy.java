package tv.veldedor;

/** Bounded retry policy for playback stalls. */
final class PlaybackRecoveryPolicy {
    static final long STALL_MS = 15_000L;
    static final long HEALTHY_MS = 60_000L;

    /**
     * Retries spent since the last healthy minute; retry refuses once this reaches 2.
     */
    int attempts;
    /**
     * -1 means nothing observed yet.
     */
    long lastPosition=-1, lastChange=-1, healthySince=-1;

    void reset(){ lastOutput=-1; lastOutputChange=-1; lastPosition=-1; lastChange=-1; healthySince=-1; attempts=0; }

    boolean retry(long now){
        if(attempts>=2) return false;
        attempts++; lastChange=now;
        // The output timer restarts only while live observation is active, so the next live sample
        // does not spend another retry at once.
        if(lastOutputChange>=0) lastOutputChange=now;
        healthySince=-1; return true;
    }

    boolean sample(long now,long position,boolean playing,boolean buffering){
        // While not playing, the stall timer restarts and the healthy window is cleared.
        if(!playing){ lastPosition=position; lastChange=now; healthySince=-1; return false; }
        if(lastChange<0){ lastPosition=position; lastChange=now; return false; }
        // Movement over 250 ms counts as progress; smaller changes count as frozen.
        if(Math.abs(position-lastPosition)>250){
            // A confirmed healthy minute is required before spending the finite attempts again.
            if(buffering) healthySince=-1;
            else {
                if(healthySince<0) healthySince=now;
                if(now-healthySince>=HEALTHY_MS) attempts=0;
            }
            lastPosition=position; lastChange=now;
            return false;
        }
        if(buffering) healthySince=-1;
        // True only after 15 s without progress and only when a retry could still be spent.
        if(now-lastChange<STALL_MS || !retry(now)) return false;
        return true;
    }

    // Live stall detection also watches the decoder output counter, so a frozen
    // position alone is not the only evidence of a stall.
    long lastOutput=-1, lastOutputChange=-1;

    void restartObservation(){
        lastPosition=-1; lastChange=-1; healthySince=-1;
        lastOutput=-1; lastOutputChange=-1;
    }

    /** Returns true when position or decoder output has been frozen long enough to spend a retry. */
    boolean sampleLive(long now,long position,boolean playing,
                          boolean buffering,long outputCount){
        // A negative counter means no output count is available.
        if(outputCount<0){
            // No output counter available: fall back to the position-only policy.
            lastOutput=-1;
            lastOutputChange=-1;
            return sample(now,position,playing,buffering);
        }
        if(!playing){
            lastPosition=position; lastChange=now;
            lastOutput=outputCount; lastOutputChange=now;
            healthySince=-1;
            return false;
        }
        // The first playing sample after a reset or restart only records baselines.
        if(lastChange<0 || lastOutputChange<0){
            lastPosition=position; lastChange=now;
            lastOutput=outputCount; lastOutputChange=now;
            return false;
        }
        boolean positionMoved=Math.abs(position-lastPosition)>250;
        boolean outputMoved=outputCount!=lastOutput;
        if(positionMoved){ lastPosition=position; lastChange=now; }
        if(outputMoved){ lastOutput=outputCount; lastOutputChange=now; }
        // The healthy window runs only while position and output both move without buffering.
        if(!positionMoved || !outputMoved || buffering) healthySince=-1;
        else {
            if(healthySince<0) healthySince=now;
            if(now-healthySince>=HEALTHY_MS) attempts=0;
        }
        // Either a position frozen for 15 s or an output count frozen for 20 s is enough to spend
        // a retry.
        if(now-lastChange<STALL_MS && now-lastOutputChange<20_000) return false;
        return retry(now);
    }

    static boolean recoverableError(int code){
        return code==1002
                || code==2000
                || code==2001
                || code==2002
                || code==4001
                || code==4003
                || code==5001
                || code==5002;
    }
}
