package com.cyrevik.almeaqli;

final class Audio23354$17 implements TrackInfoCallback {
    @Override
    public final void onTrackInfoReady(TrackMetadata trackmetadatacache)  {
        // Closes dialog 3 before filling the info fields, then opens dialog 2 last so it reads
        // values that are already set.
        owner.removeDialog(3);
        Audio23354.access$5300(owner);
        owner.infoTitle = item.title;

        // A null metadata result still shows the dialog, with empty primary, secondary and extra
        // fields instead of failing.
        if(trackmetadatacache != null){
            owner.infoPrimary = trackmetadatacache.primaryInfo;
            owner.infoSecondary = trackmetadatacache.secondaryInfo;
            owner.infoExtra = trackmetadatacache.extraInfo;
        } else{
            owner.infoPrimary = "";
            owner.infoSecondary = "";
            owner.infoExtra = "";
        }
        owner.infoNote = "";
        owner.infoDescription = item.description;
        Audio23354.access$5100(owner);
        owner.infoAvailable = true;
        Audio23354.access$5500(owner);
        owner.showDialog(2);
    }

    final Audio23354 owner;
    final AudioItem item;

    Audio23354$17(Audio23354 audio23354, AudioItem audioitem)
    {
        owner = audio23354;
        item = audioitem;
    }
}
