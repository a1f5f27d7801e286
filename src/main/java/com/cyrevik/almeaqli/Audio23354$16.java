package com.cyrevik.almeaqli;

final class Audio23354$16 implements TrackInfoCallbacks.TrackListener {
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)  {
        Audio23354.access$3300(owner, item, trackinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -1 and -3 keep the message in trackInfoError; -2, -4 and every other code
        // return and leave the previous value untouched.
        switch(i)
        {
        case -3:
        case -1:
            break;

        case -4:
        case -2:
        default:
            return;
        }
        owner.trackInfoError = s;
    }

    final Audio23354 owner;
    final AudioItem item;

    Audio23354$16(Audio23354 audio23354, AudioItem audioitem)
    {
        owner = audio23354;
        item = audioitem;
    }
}
