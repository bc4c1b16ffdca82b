/*
 * Builds and posts a notification when a scheduled broadcast arrives, reading its id, text, icon,
 * image, sound and color from intent extras stored under the key constants. onReceive makes sure
 * the notification channel exists, removes any notification already showing under the same id, and
 * assembles the new one with NotificationCompat. It then posts it under that id. Tapping it sends
 * a one-shot broadcast to NotifClickedReceiver carrying the id. After posting, the id is mapped to
 * a name and an impression event is logged to Firebase Analytics.
 */
package com.fenlelia.test;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.URLDecoder;

public class MyReceiver extends BroadcastReceiver {

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Set at the start of onReceive; izbrisiNotifikaciju reads it, so it only works after that
     * assignment.
     */
    NotificationManager NM;
    public final static String TITLE_KEY = "TITLE_KEY";
    public final static String LOG_KEY = "notification_log";
    public final static String ID_KEY = "id";
    public final static String SUBJECT_KEY = "subject_key";
    public final static String BODY_KEY = "body_key";
    public final static String ICON_INDEX_KEY = "icon_index_key";
    public final static String BIGIMAGE_INDEX_KEY = "bigimage_index_key";
    public final static String SOUND_INDEX_KEY = "sound_index_key";
    public final static String COLOR_R_KEY = "color_R_key";
    public final static String COLOR_G_KEY = "color_G_key";
    public final static String COLOR_B_KEY = "color_B_key";


    @Override
    //kad dodje notifikacija onda se pozove ovaj metod
    public void onReceive(Context context, Intent intent)
    {


        NM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // pravi notification channel
        

        try {
            // Channels exist only from Android O; the builder below uses the same channel id
            // string, so the two must stay equal.
            if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.O ){
                NotificationChannel channel = new NotificationChannel("fenlelia_default","fenlelia_default",NotificationManager.IMPORTANCE_HIGH);
                NM.createNotificationChannel(channel);
            }
        } catch (Exception e){
            Log.i(LOG_KEY,"greska pri kreiranju notification kanala " );
        }



        // A missing id extra falls back to 116, which GetNotificationName turns into the plain
        // name "116".
        int id = intent.getIntExtra(ID_KEY, 116);
        // Removes any notification still showing under this id before the new one is posted.
        izbrisiNotifikaciju(id);



        String subject = intent.getStringExtra(SUBJECT_KEY);
        int iconIndex = intent.getIntExtra(ICON_INDEX_KEY,0);
        // Defaults: icon 0, no big image (-1), and sound 0, so sound is on unless a negative index
        // is sent; the 1,1,1 color components give white.
        int bigImageIndex = intent.getIntExtra(BIGIMAGE_INDEX_KEY,-1);
        int soundIndex = intent.getIntExtra(SOUND_INDEX_KEY,0);
        int colorInt = getIntFromColor(intent.getFloatExtra(COLOR_R_KEY,1),intent.getFloatExtra(COLOR_G_KEY,1),intent.getFloatExtra(COLOR_B_KEY,1));

        try {
            // Subjects arrive URL-encoded; if decoding throws, for example on a null or malformed
            // subject, the empty catch keeps the raw value.
            subject = URLDecoder.decode(subject,"UTF-8");
        }catch (Exception e)
        {}

        Log.i(LOG_KEY,"Prikazujem notifikaciju " + subject);

        // klik na notifikaciju ide kroz NotifClickedReceiver
        Intent notificationIntent = new Intent(context, NotifClickedReceiver.class);

        notificationIntent.putExtra("notifikacija_id",id);

        int requestCode = id;
        // Using the id as request code gives each id its own PendingIntent; FLAG_UPDATE_CURRENT
        // replaces the extras of an existing one, and FLAG_ONE_SHOT lets it be sent only once.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,"fenlelia_default");


        builder.setContentTitle(context.getResources().getString(R.string.app_name));
        builder.setContentText(subject);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setChannelId("fenlelia_default");



        //boja
        try {
            // Each optional part sits in its own try, so a failure is logged with the id and the
            // notification is still posted without that part.
            builder.setColor(colorInt);
            builder.setLights(colorInt,100,100);

        } catch (Exception e)
        {
            Log.i(LOG_KEY,"greska pri podesavanju boje notifikacije " + String.valueOf(id));
        }

        //ikonica
        try {
            String iconName = "small_icon_" + String.valueOf(iconIndex);
            // Looks up "small_icon_" plus the index among drawable resources by name, e.g. index 3
            // finds small_icon_3; getIdentifier returns 0 when no such resource exists.
            int resourceId=context.getResources().getIdentifier(iconName,"drawable",context.getPackageName());
            builder.setSmallIcon(resourceId);
        } catch (Exception e)
        {
            Log.i(LOG_KEY,"greska pri podesavanju ikonice " + String.valueOf(id));
        }


        //velika ikonica
        try {
            Bitmap img = BitmapFactory.decodeResource(context.getResources(), R.mipmap.largeico);
            builder.setLargeIcon(img);
        } catch (Exception e)
        {
            Log.i(LOG_KEY,"greska pri podesavanju velike ikonice " + String.valueOf(id));
        }



        //velika slika
        if(bigImageIndex >= 0)
        {
            try {
                // Only a non-negative index adds a big picture, loaded from drawable "notifimage"
                // plus the index, e.g. notifimage2, with the decoded subject as its summary.
                String bigimageName = "notifimage" + String.valueOf(bigImageIndex);
                int resID = context.getResources().getIdentifier(bigimageName, "drawable", context.getPackageName());
                Bitmap bitmapimg = BitmapFactory.decodeResource(context.getResources(), resID);
                builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmapimg).setBigContentTitle(context.getResources().getString(R.string.app_name)).setSummaryText(subject));

            } catch (Exception e){
                Log.i(LOG_KEY,"greska pri podesavanju velike slike " + String.valueOf(id));
            }
        }

        //da li da ima zvuk
        if(soundIndex >= 0) {
            try {

                String soundName = "notifsound" + String.valueOf(soundIndex);
                int rawId = context.getResources().getIdentifier(soundName, "raw", context.getPackageName());
                // Builds an android.resource URI from the package name and the numeric raw id of
                // "notifsound" plus the index.
                Uri soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + rawId);
                builder.setSound(soundUri);

            } catch (Exception e) {
                Log.i(LOG_KEY, "greska pri podesavanju zvuka " + String.valueOf(id));
            }
        }

        //da li da se odmah pojavi
        builder.setPriority(NotificationCompat.PRIORITY_MAX);

        // Posting under the id means a later notify or cancel with the same id replaces or removes
        // this notification.
        NM.notify(id, builder.build()); // notification manager ima metod notify, prima id notifikacije i napravljenu notifikaciju

        //logirati da se prikazala
        String notif_name = GetNotificationName(id);
        // Logs the impression as "notif_<name>_imp"; for example, id 15 gives notif_free_pass_imp.
        LogNotifShownOnFirebase(notif_name, context);




        Log.i(LOG_KEY, "notif_id_" + Integer.toString(id) + "_sent");




    }

    public void izbrisiNotifikaciju(int id)
    {

        NM.cancel(id);
    }
    
     /**
      * Packs float components meant to be in 0..1 into an opaque ARGB int: each is scaled by 255
      * and rounded, so r=0.5 gives 128 (0x80), and (0.5, 0, 1) becomes 0xFF8000FF. Values outside
      * 0..1 keep only their low 8 bits after the masks.
      */
     public int getIntFromColor(float r, float g, float b){       
    int R = Math.round(255 * r);
    int G = Math.round(255 * g);
    int B = Math.round(255 * b);

    R = (R << 16) & 0x00FF0000;
    G = (G << 8) & 0x0000FF00;
    B = B & 0x000000FF;

    return 0xFF000000 | R | G | B;


}


    //firebase log
    void LogNotifShownOnFirebase(String notif_name, Context activity)
    {


        // Fetches the analytics instance on each call and stores it in the field; the bundle
        // repeats the event name under "ime_eventa".
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

        String eventname= "notif_" + notif_name + "_imp";

        //------------ google firebase log event
        Bundle bundle = new Bundle();
        bundle.putString("ime_eventa", eventname);
        Log.i("UnityFirebase","Loguj Flurry Dogadjaj android studio : " +eventname);

        mFirebaseAnalytics.logEvent(eventname, bundle);



    }

    //vraca ime notifikacije na osnovu ID-a, koristi se za firebase log
    String GetNotificationName(int index)
    {
        String id = String.valueOf(index);

        // Ids 0–15 map to fixed names; any other id, including a negative one, falls through and
        // returns its decimal string.
        switch (index)
        {

            case 0: id="coins_name"; break;
            case 1: id="coins_noname"; break;
            case 2: id="spin_name1"; break;
            case 3: id="spin_noname1"; break;
            case 4: id="spin_name2"; break;
            case 5: id="spin_noname2"; break;
            case 6: id="ldrboard1"; break;
            case 7: id="ldrboard2"; break;
            case 8: id="ldrboard_name3"; break;
            case 9: id="ldrboard_noname3"; break;
            case 10: id="churn_name"; break;
            case 11: id="churn_noname"; break;
            case 12: id="retention"; break;
            case 13: id="level1"; break;
            case 14: id="level2"; break;
            case 15: id="free_pass"; break;
        }

        return id;
    }

}
