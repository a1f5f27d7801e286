package com.cyrevik.almeaqli;

final class Audio23354$18 implements Runnable {
   
    @Override
    public final void run()
    {
        // Fallback path that shows dialog 2 with only the item's title and description, clearing
        // every other info field to an empty string.
        owner.removeDialog(3);
        Audio23354.access$5300(owner);
        Audio23354.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoPrimary = "";
        owner.infoSecondary = "";
        owner.infoExtra = "";
        owner.infoNote = "";
        owner.infoDescription = item.description;
        Audio23354.access$5100(owner);
        owner.infoAvailable = true;
        owner.showDialog(2);
    }

    final Audio23354 owner;
    final AudioItem item;

    Audio23354$18(Audio23354 audio23354, AudioItem audioitem)
    {
        owner = audio23354;
        item = audioitem;
    }
}
