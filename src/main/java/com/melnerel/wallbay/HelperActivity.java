/*
 * Runs one of two screens, chosen by the "toWhere" intent extra: a grid of favorite wallpapers or
 * a settings panel. The settings path reads saved values through Config's preference helpers into
 * widgets and attaches listeners that save every change at once. The auto-change controls also
 * schedule or cancel a periodic WorkManager job, using the unique name and tag Config.AutoTag. The
 * favorites path copies FavoriteDB rows into a mixed list, inserts banner ads into it, and hands
 * the list to MainAdapter. The ads then load one after another. Dialogs that change what the main
 * lists show set dataChanged, and backToHome returns that flag to the caller as the activity
 * result.
 */
package com.melnerel.wallbay;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HelperActivity extends AppCompatActivity {


    private RecyclerView recyclerView;
    /**
     * Mixed list of ItemModel, AdView and ErrorItem objects. MainAdapter and the span lookup both
     * read it by position. addBannerAds inserts into the middle of it, so the indices of later
     * images shift by one per inserted ad.
     */
    private List<Object> myData = new ArrayList<>();
    /**
     * Insertion cursor for addBannerAds. It is seeded from Config.initialBreak and moves forward
     * by Config.AdBreak for each banner placed.
     */
    private int adPostion;
    /**
     * Cycles through 1..10, one step per favorite, and is passed to Config.getTheColor. The 10th
     * favorite gets 10 and the 11th wraps back to 1.
     */
    private int colorFilterNew = 0;
    /**
     * Only the span, orientation, default search and safe mode dialogs set this. Auto-change and
     * interval changes affect only the background job, so they leave it false.
     */
    private boolean dataChanged = false;//if something has been changed in this activity

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_helper);
        recyclerView = findViewById(R.id.recycler_view_id);
        ScrollView settingView = findViewById(R.id.id_settingView);
        TextView title = findViewById(R.id.mytitle_id);

        // The match is case-sensitive: "toFavorite" and "ToSettings". Any other value skips both
        // setups and leaves both views at their layout defaults.
        if (getIntent() != null) {
            switch (getIntent().getStringExtra("toWhere")) {
                case "toFavorite":
                    title.setText("Избранные изображения");
                    recyclerView.setVisibility(View.VISIBLE);
                    settingView.setVisibility(View.GONE);
                    setFavorites();
                    break;
                case "ToSettings":
                    title.setText("Настройки");
                    recyclerView.setVisibility(View.GONE);
                    settingView.setVisibility(View.VISIBLE);
                    settingsView();
                    break;
            }
        } else {
            Toast.makeText(this, "Null extra", Toast.LENGTH_SHORT).show();
        }

        // The back arrow and the system back key both go through backToHome, so the caller gets
        // the same result either way.
        ImageView imgBack = findViewById(R.id.imgBack);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToHome(dataChanged);
            }
        });
    }

    /*setting settings available */
    private void settingsView() {
        // There is no save button. Each widget's listener writes to preferences the moment it
        // changes, and the scheduling controls re-enqueue the job right away.
        final ScrollView settingScrollView = findViewById(R.id.id_settingView);

        final CardView autoChange = findViewById(R.id.card_auto_change);
        final Switch autoChangeSwitch = findViewById(R.id.auto_switch);

        final CardView onIdle = findViewById(R.id.id_card_idle);
        final CheckBox onIdleCheck = findViewById(R.id.id_check_idle);
        final CardView onCharge = findViewById(R.id.id_card_oncharge);
        final CheckBox onChargeCheck = findViewById(R.id.id_switch_on_charge);
        final CardView onWifi = findViewById(R.id.id_card_onwifi);
        final CheckBox onWifiCheck = findViewById(R.id.ic_check_on_wifi);
        final CardView onInterval = findViewById(R.id.id_card_interval);
        final TextView intervalHintView = findViewById(R.id.id_interval_hint);


        // Read once and used only for the initial greyed-out styling. Later changes go through the
        // switch listener instead.
        boolean isAutoActive = Config.G_Boolean(Config.AutoChangeWall, false, HelperActivity.this, Config.PrefSharedKey);
        // This snapshot is captured by the click listener below. Its size decides, for the life of
        // this screen, whether auto change may be turned on.
        final ArrayList<ItemModel> allFavImages = new FavoriteDB(HelperActivity.this).getAllImages();



        // configure the auto change setting according to the state of favorite and saved preference.
        if(allFavImages.size()  > 1){ // if the user has tow and ore fav images
            // This is set before the change listener is attached further down, so restoring the
            // saved state does not restart the job.
            autoChangeSwitch.setChecked(isAutoActive);
            autoChange.setEnabled(true);
            autoChangeSwitch.setEnabled(true);
        }else {
            // The card stays clickable even with fewer than two favorites, so a tap can show the
            // explanatory dialog. Only the switch itself is disabled.
            autoChange.setEnabled(true);

            autoChangeSwitch.setEnabled(false);
            // No listener is attached yet, so this fires nothing. That is why the preference is
            // reset and the tagged work cancelled explicitly in the next lines.
            autoChangeSwitch.setChecked(false);
            Config.S_Boolean(Config.AutoChangeWall,false,HelperActivity.this,Config.PrefSharedKey);

            //this canceled all the pending operations
            WorkManager.getInstance(HelperActivity.this).cancelAllWorkByTag(Config.AutoTag);
        }

        //Disable the other conditions while auto change is off
        if(!isAutoActive){
            // Cards are greyed out only when the saved state is off. When it is on, they keep
            // their layout colors until the switch is toggled.
            CardView conditions = findViewById(R.id.card_conditions);
            conditions.setCardBackgroundColor(getResources().getColor(R.color.DisabledCard));
            autoChange.setCardBackgroundColor(getResources().getColor(R.color.DisabledCard));
            onIdle.setEnabled(false);
            onIdleCheck.setEnabled(false);
            onCharge.setEnabled(false);
            onChargeCheck.setEnabled(false);
            onWifi.setEnabled(false);
            onWifiCheck.setEnabled(false);
            onInterval.setEnabled(false);
        }

        //*********  Auto Change Option  **********//

        autoChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //if the user has tow and ore fav images, otherwise we add some message to inform
                if(allFavImages.size()  > 1){
                    // Tapping the card only flips the switch. The switch's change listener below
                    // does the saving and scheduling.
                    if(autoChangeSwitch.isChecked()){
                        autoChangeSwitch.setChecked(false);
                    }else {
                        autoChangeSwitch.setChecked(true);
                    }
                }else {
                    // With fewer than two favorites, the tap forces the switch off and explains
                    // why. The dialog cannot be cancelled, and its OK button just closes it.
                    autoChangeSwitch.setChecked(false);
                    autoChangeSwitch.setEnabled(false);
                    AlertDialog.Builder builder = new AlertDialog.Builder(HelperActivity.this,R.style.AlertDialogStyle);
                    builder.setTitle("Недостаточно фото");
                    builder.setMessage("Вы должны добавить 2 или более фотографии в свой список избранного, чтобы включить функцию автоматической смены обоев.");
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                }

            }
        });
        autoChangeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //save preference
                Config.S_Boolean(Config.AutoChangeWall,isChecked,HelperActivity.this,Config.PrefSharedKey);

                // Turning auto change on enqueues the job and colors both cards active. Turning it
                // off cancels all work with the tag and greys them out. In both cases, the
                // condition widgets' enabled state follows isChecked.
                CardView conditions = findViewById(R.id.card_conditions);

                if(isChecked){
                    StartWorkManager();
                    autoChange.setCardBackgroundColor(getResources().getColor(R.color.ActiveCard));
                    conditions.setCardBackgroundColor(getResources().getColor(R.color.ActiveCard));

                }else {
                    //this canceled all the pending operations
                    WorkManager.getInstance(HelperActivity.this).cancelAllWorkByTag(Config.AutoTag);

                    autoChange.setCardBackgroundColor(getResources().getColor(R.color.DisabledCard));
                    conditions.setCardBackgroundColor(getResources().getColor(R.color.DisabledCard));
                }
                onIdle.setEnabled(isChecked);
                onIdleCheck.setEnabled(isChecked);
                onCharge.setEnabled(isChecked);
                onChargeCheck.setEnabled(isChecked);
                onWifi.setEnabled(isChecked);
                onWifiCheck.setEnabled(isChecked);
                onInterval.setEnabled(isChecked);

            }
        });


        // Idle mode
        boolean isCheckedIdle = Config.G_Boolean(Config.Auto_onIdle, false, HelperActivity.this, Config.PrefSharedKey);
        // Restored before the listener is attached, so loading the saved value does not call
        // StartWorkManager.
        onIdleCheck.setChecked(isCheckedIdle);

        // The whole card acts as a toggle for its checkbox. Persisting happens in the checkbox's
        // change listener.
        onIdle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onIdleCheck.isChecked()){
                    onIdleCheck.setChecked(false);
                }else {
                    onIdleCheck.setChecked(true);
                }
            }
        });
        onIdleCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //save preference
                Config.S_Boolean(Config.Auto_onIdle,isChecked,HelperActivity.this,Config.PrefSharedKey);

                // Re-enqueues the job so the new idle constraint takes effect. This checkbox is
                // enabled only while auto change is on.
                StartWorkManager();

            }
        });

        // on Charging
        boolean isCheckedOnCharge = Config.G_Boolean(Config.Auto_onCharging, false, HelperActivity.this, Config.PrefSharedKey);
        onChargeCheck.setChecked(isCheckedOnCharge);

        onCharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onChargeCheck.isChecked()){
                    onChargeCheck.setChecked(false);
                }else {
                    onChargeCheck.setChecked(true);
                }
            }
        });
        onChargeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //save preference
                Config.S_Boolean(Config.Auto_onCharging,isChecked,HelperActivity.this,Config.PrefSharedKey);

                // Rebuilds the job with the charging constraint as just saved.
                StartWorkManager();

            }
        });


        // on wifi
        boolean isCheckedOnWifi = Config.G_Boolean(Config.Auto_onWiFi, false, HelperActivity.this, Config.PrefSharedKey);
        onWifiCheck.setChecked(isCheckedOnWifi);

        onWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onWifiCheck.isChecked()){
                    onWifiCheck.setChecked(false);
                }else {
                    onWifiCheck.setChecked(true);
                }
            }
        });
        onWifiCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //save preference
                Config.S_Boolean(Config.Auto_onWiFi,isChecked,HelperActivity.this,Config.PrefSharedKey);

                // Rebuilds the job so the network type switches between unmetered and any
                // connected network.
                StartWorkManager();

            }
        });


        // setting interval
        int interval = Config.G_Int(Config.AutoRepeatInterval, Config.AutoRepeatIntervalDefualt, HelperActivity.this, Config.PrefSharedKey);
        // At startup the hint shows the raw minute count, such as "Интервал: 60". After a choice
        // in the dialog, it shows the label, such as "1 час".
        intervalHintView.setText("Интервал: "+interval);

        onInterval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Parallel arrays: the label at index i matches the minute count at index i. 24*60
                // is 1440 (24 hours) and 24*120 is 2880 (48 hours).
                final String[] listItems = {"15 минут","30 минут","1 час","3 часа","6 часов","12 часов","24 часа","48 часов"};
                final int[] listItemsValue = {15,30,60,180,360,720,24*60,24*120};
                int mySelectedPosition = Config.G_Int(Config.AutoRepeatInterval, Config.AutoRepeatIntervalDefualt, HelperActivity.this, Config.PrefSharedKey);


                // set the selected position
                switch (mySelectedPosition){
                    case 15:
                        mySelectedPosition = 0;
                        break;
                    case 30:
                        mySelectedPosition = 1;
                        break;
                    case 60:
                        mySelectedPosition = 2;
                        break;
                    case 180:
                        mySelectedPosition = 3;
                        break;
                    case 360:
                        mySelectedPosition = 4;
                        break;
                    case 720:
                        mySelectedPosition = 5;
                        break;
                    case 2880:
                        mySelectedPosition = 7;
                        break;
                    default:
                        mySelectedPosition = 6;
                }


                // alert dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(HelperActivity.this,R.style.AlertDialogStyle);
                builder.setTitle("Интервал");
                builder.setSingleChoiceItems(listItems, mySelectedPosition, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // update the selected item which is selected by the user so next time when opens it again it will visible this item as a selected item
                        Config.S_Int(Config.AutoRepeatInterval,listItemsValue[which],HelperActivity.this,Config.PrefSharedKey);
                        intervalHintView.setText("Интервал: "+listItems[which]);
                        StartWorkManager();
                        dialog.dismiss();
                    }
                });
                // The cancel button only closes the dialog. Nothing is saved.
                builder.setPositiveButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        CardView recommendAppCard = findViewById(R.id.id_card_recommend);
        CardView rateAppCard = findViewById(R.id.id_card_rate);
        CardView feedbackCard = findViewById(R.id.id_card_feedback);
        CardView privacyCard = findViewById(R.id.id_card_privacy);

        recommendAppCard.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                // Opens a share chooser with the app name as subject and a store link built from
                // the package name. Any exception is swallowed.
                try {
                    Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, HelperActivity.this.getString(R.string.app_name));
                    String sAux = "\nРекомендую Вам данное приложение\n\n";
                    sAux = sAux + "https://play.google.com/store/apps/details?id="+HelperActivity.this.getPackageName()+"\n\n";
                    sendIntent.putExtra(Intent.EXTRA_TEXT, sAux);
                    startActivity(Intent.createChooser(sendIntent, "Выберите приложение"));
                } catch(Exception e) {

                }
            }
        });

        rateAppCard.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                // Tries the store app's market: scheme first. If no activity handles it, the catch
                // falls back to the web page for the same package.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // From API 21, these flags keep the store out of this app's back stack and open it
                // as a separate document task.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    goToMarket.addFlags(
                            Intent.FLAG_ACTIVITY_NO_HISTORY |
                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                }
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });

        feedbackCard.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The recipient comes from a string resource. Once the chooser starts, backToHome
                // finishes this screen. If no client is found, a toast shows and the screen stays.
                String[] TO = {getString(R.string.support_email)};
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Тема сообщения");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "Текст сообщения");

                try {
                    startActivity(Intent.createChooser(emailIntent, "Отправить..."));
                    backToHome(dataChanged);
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(HelperActivity.this,
                            "Не установлено ни одного почтового клиента.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        privacyCard.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The privacy policy address comes from a string resource and opens with
                // ACTION_VIEW.
                Uri uri = Uri.parse(HelperActivity.this.getString(R.string.privacy_policy));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);

            }
        });

        final TextView idVersion = findViewById(R.id.id_version_hint);
        // The version label is a fixed string, not read from the package.
        idVersion.setText("1.0");

        /*if the intent asks for it, scroll down to the end of the scrollView */
        if(getIntent().getStringExtra("coll_id").equalsIgnoreCase("scrollToBottom")) {
            // Posted to the view's queue so the scroll runs after layout. Before layout,
            // idVersion.getBottom() would still be 0. This lookup reads the "coll_id" extra.
            settingScrollView.post(new Runnable() {
                @Override
                public void run() {
                    settingScrollView.scrollTo(0, idVersion.getBottom());
                }
            });
        }



        //*********  Image Span Count  ***********//

        CardView imgSpan = findViewById(R.id.ic_card_span);
        imgSpan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String[] listItems = {"1 в ряд","2 в ряд","3 в ряд","4 в ряд","5 в ряд"};
                // The saved span count runs from 1 to 5, and the dialog index is the count minus
                // one. Span 3 pre-checks index 2, and picking index 2 stores listPos[2] = 3.
                int mySelectedPosition = Config.G_Int(Config.spanCountKey, Config.spanCountDefualt, HelperActivity.this, Config.PrefSharedKey);

                // alert dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(HelperActivity.this,R.style.AlertDialogStyle);
                builder.setTitle("Выберите отображение");
                final int[] listPos = {1,2,3,4,5};
                builder.setSingleChoiceItems(listItems, mySelectedPosition - 1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // update the selected item which is selected by the user so next time when opens it again it will visible this item as a selected item
                            Config.S_Int(Config.spanCountKey,listPos[which],HelperActivity.this,Config.PrefSharedKey);
                            // Lets the caller know the grid layout needs rebuilding.
                            dataChanged = true;
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton("Отмена", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });



        //*********  Sort  ***************//

        CardView sort = findViewById(R.id.ic_card_mode);
        sort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String[] listItems = {"Все", "Горизонтальные", "Вертикальные"};
                final String[] listValues = {"all", "horizontal", "vertical"};
                // "orientationId" stores the dialog index 0..2 directly, so it can pre-check the
                // item without any mapping.
                int mySelectedPosition = Config.G_Int("orientationId", 0, HelperActivity.this, Config.PrefSharedKey);

                // alert dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(HelperActivity.this,R.style.AlertDialogStyle);
                builder.setTitle("Выберите ориентацию");
                builder.setSingleChoiceItems(listItems, mySelectedPosition, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // update the selected item which is selected by the user so next time when opens it again it will visible this item as a selected item
                        Config.S_Int("orientationId",which,HelperActivity.this,Config.PrefSharedKey);
                        // Alongside the index, the API's orientation value of the chosen item is
                        // stored as KeyOrientation, which the lists send as it is.
                        Config.S_String(Config.KeyOrientation,listValues[which],HelperActivity.this,Config.PrefSharedKey);
                        dataChanged = true;
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        CardView defaultCard = findViewById(R.id.ic_card_default);
        defaultCard.setVisibility(View.VISIBLE);

        // Falls back to Config.DefaultNich when no default search word has been saved.
        String defaultWord = Config.G_String("DefaultWord", Config.DefaultNich, HelperActivity.this, Config.PrefSharedKey);
        TextView cuDefaultSearch = findViewById(R.id.id_default_hint);
        cuDefaultSearch.setText("Выберите поиск по умолчанию."+" (текущий: "+ defaultWord +")");
        defaultCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(HelperActivity.this,R.style.AlertDialogStyle);

                final EditText input = new EditText(HelperActivity.this);
                input.setGravity(Gravity.START);
                input.setHint("например: природа");
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                input.setLayoutParams(lp);
                builder.setView(input);
                builder.setTitle("Установить поиск по умолчанию");
                builder.setPositiveButton("Готово", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Accepts only three or more characters. Shorter input shows a toast, and
                        // because AlertDialog buttons close the dialog after onClick, nothing is
                        // saved.
                        int x = input.length();
                        if(x >= 3){
                            Config.S_String("DefaultWord",input.getText().toString(),HelperActivity.this,Config.PrefSharedKey);
                            // The hint is refreshed from the typed text so it matches what was
                            // saved.
                            cuDefaultSearch.setText("Выберите поиск по умолчанию."+" (текущий: "+ input.getText().toString()+")");
                            dataChanged = true;
                            dialog.dismiss();
                        }else {
                            Toast.makeText(HelperActivity.this, "Too short", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
                builder.setNeutralButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });


        //**********  Safe mode **************//

        CardView safe = findViewById(R.id.ic_card_safe);
        final TextView hintText = findViewById(R.id.id_safe_hint);
        // Read once to set the initial hint: index 0 shows all images, index 1 shows images for
        // all ages. The dialog re-reads the preference each time it opens, so its checked item
        // stays current.
        final int safeModeId = Config.G_Int("safeModeId", 0, HelperActivity.this, Config.PrefSharedKey);
        final String[] searchModeItem = {"Показать все изображения.","Показывать изображения для всех возрастов."};
        hintText.setText(searchModeItem[safeModeId]);
        safe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // alert dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(HelperActivity.this,R.style.AlertDialogStyle);
                builder.setTitle("Выберите ориентацию");
                builder.setSingleChoiceItems(searchModeItem, Config.G_Int("safeModeId", 0, HelperActivity.this, Config.PrefSharedKey), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // update the selected item which is selected by the user so next time when opens it again it will visible this item as a selected item
                        Config.S_Int("safeModeId",which,HelperActivity.this,Config.PrefSharedKey);
                        // Two values are stored: the index for the dialog, and the isSafeMode
                        // boolean, which is true only for index 1.
                        if(which == 0){
                            Config.S_Boolean(Config.isSafeMode,false,HelperActivity.this,Config.PrefSharedKey);
                        }else {
                            Config.S_Boolean(Config.isSafeMode,true,HelperActivity.this,Config.PrefSharedKey);
                        }

                        hintText.setText(searchModeItem[which]);
                        dataChanged = true;
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();

            }
        });

    }



    private void setFavorites(){
        // The number of grid columns comes from the saved span count, which the settings dialog
        // keeps between 1 and 5.
        recyclerView.setHasFixedSize(false);

        int span = Config.G_Int(Config.spanCountKey, Config.spanCountDefualt, HelperActivity.this, Config.PrefSharedKey);
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(HelperActivity.this, span);

        // Only images take a single column. Ads, error items and anything else span the full row.
        // With span 3, images sit three to a row and each ad fills a whole row.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                Object obj = myData.get(position);
                if (obj instanceof ItemModel) {
                    return 1;
                } else if (obj instanceof AdView) {
                    return span;
                } else if (obj instanceof String) {
                    return span;
                }else if(obj instanceof ErrorItem){
                    return span;
                }else{
                    return span;
                }
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);


        // Each favorite is copied into a new ItemModel with id 0 and a color picked from the
        // cycling counter.
        ArrayList<ItemModel> allImages = new FavoriteDB(this).getAllImages();

        for(int i = 0; i < allImages.size(); i++){
            ItemModel favItems = allImages.get(i);

            // Increments up to 10, then wraps to 1.
            if(colorFilterNew < 10){
                colorFilterNew++;
            }else {
                colorFilterNew = 1;
            }

            ItemModel itemModel = new ItemModel(0,favItems.getImgUrl(),favItems.getUserName(),favItems.getPixabayLink(), Config.getTheColor(colorFilterNew));            myData.add(itemModel);
        }


        // When offline, the favorites just added are discarded and only the no-internet error item
        // is shown. No ads are inserted.
        if(!Config.checkInternet(HelperActivity.this)){
            myData.clear();
            ErrorItem noInternetImg = new ErrorItem(Config.noIntenet, "Вы офлайн. Подключитесь к любой сети интернет.", R.drawable.no_internet,Gravity.CENTER);
            myData.add(noInternetImg);
            MainAdapter mainAdapter = new MainAdapter(myData, HelperActivity.this, recyclerView,true);
            recyclerView.setAdapter(mainAdapter);
        }else {
            if(myData.size() > 0){
                // Both values come from Config.initialBreak. adPostion is the insertion cursor
                // that addBannerAds advances, and Postion is where sequential loading starts,
                // which is the first banner's index.
                adPostion = Config.initialBreak(this);
                int Postion = Config.initialBreak(this);
                addBannerAds(Postion);

                MainAdapter mainAdapter = new MainAdapter(myData, HelperActivity.this, recyclerView,true);
                recyclerView.setAdapter(mainAdapter);
            }else {
                // With no favorites, a placeholder item fills the grid instead of images.
                ErrorItem noFavImg = new ErrorItem(Config.noFav,Config.noFavHint, R.drawable.no_fav,Gravity.CENTER);
                myData.add(noFavImg);
                MainAdapter mainAdapter = new MainAdapter(myData, HelperActivity.this, recyclerView,true);
                recyclerView.setAdapter(mainAdapter);
            }

        }
    }

    @Override
    public void onBackPressed() {
        //send result for main activity change state
        backToHome(dataChanged);
    }

    /**
     * Finishes the activity, reporting RESULT_OK with a "result" extra when
     * something has been changed, RESULT_CANCELED otherwise.
     * @param saveState whether dataChanged was set
     */
    private void backToHome(boolean saveState){
        if(saveState){
            Intent intent = new Intent();
            intent.putExtra("result", "true");
            setResult(Activity.RESULT_OK, intent);
            finish();
        }else{
            Intent intent = new Intent();
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
        }
    }

    /**
     * These lifecycle overrides only call super.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * the core of adding ads code
     **/
    private void addBannerAds(int loopNumber) {
        // Loop through the items array and place a new banner ad in every ith position in
        // the items List.
        for (int i = adPostion; i <= myData.size(); i += Config.AdBreak(this)) {
            // The loop bound is re-read every pass, and each insertion grows the list by one.
            // Inserting at index size appends. For example, with 12 images, initialBreak 3 and
            // AdBreak 5: inserts at 3, 8 and 13, then stops at 18 > 15. The count includes earlier
            // ads, so each later banner follows four images.
            final AdView adView = new AdView(this);
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            adView.setAdUnitId(getString(R.string.large_banner_id));
            // Moves the cursor in step with i, so after the loop adPostion sits one break past the
            // last banner.
            adPostion = adPostion+Config.AdBreak(this);
            myData.add(i, adView);
        }
        // Loading starts at the first banner's index, and each banner then triggers the next one.
        loadBannerAd(loopNumber, myData);
    }

    private void loadBannerAd(final int index, final List<Object> myData) {

        // The chain stops past the end of the list. It also stops if the item at index is not an
        // AdView, since nothing is loaded then.
        if (index >= myData.size()) {
            return;
        }
        Object item = myData.get(index);
        if (item instanceof AdView) {
            final AdView adView = (AdView) item;

            // Set an AdListener on the AdView to wait for the previous banner ad
            // to finish loading before loading the next ad in the items list.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The previous banner ad loaded successfully, call this method again to
                    // load the next ad in the items list.
                    loadBannerAd(index + Config.AdBreak(HelperActivity.this), myData);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // The previous banner ad failed to load, call this method again to load the next ad in
                    // the items list.
                    loadBannerAd(index + Config.AdBreak(HelperActivity.this), myData);
                }
            });

            // Load the banner ad.
            adView.loadAd(new AdRequest.Builder().build());
        }

    }


    //********* Auto Change Wallpaper methods  ********//
    private void StartWorkManager(){
        // setting conditions
        boolean isCheckedOnCharge = Config.G_Boolean(Config.Auto_onCharging, false, HelperActivity.this, Config.PrefSharedKey);
        // Every condition is re-read from preferences, so a call always schedules with the latest
        // saved values, whichever control triggered it.
        boolean isCheckedOnWifi = Config.G_Boolean(Config.Auto_onWiFi, false, HelperActivity.this, Config.PrefSharedKey);
        boolean isCheckedIdle = Config.G_Boolean(Config.Auto_onIdle, false, HelperActivity.this, Config.PrefSharedKey);
        int interval = Config.G_Int(Config.AutoRepeatInterval, Config.AutoRepeatIntervalDefualt, HelperActivity.this, Config.PrefSharedKey);

        // A connected network is always required, an unmetered one (Wi-Fi) when that box is
        // ticked. Charging and idle follow the saved checkboxes.
        Constraints constraints = new Constraints.Builder()
                .setRequiresCharging(isCheckedOnCharge)
                .setRequiresDeviceIdle(isCheckedIdle)
                .setRequiredNetworkType(isCheckedOnWifi ? NetworkType.UNMETERED : NetworkType.CONNECTED)
                .build();

        // The period is in minutes. WorkManager's minimum periodic interval is 15 minutes, which
        // matches the smallest dialog option.
        PeriodicWorkRequest request =
        new PeriodicWorkRequest.Builder(MyWork.class, interval, TimeUnit.MINUTES)
                .addTag(Config.AutoTag)
                .setConstraints(constraints)
                .build();
        // Using a unique name with REPLACE keeps a single scheduled job: each call swaps the old
        // request for one with the new constraints. The added tag is what cancelAllWorkByTag uses
        // to stop it.
        WorkManager.getInstance(HelperActivity.this).enqueueUniquePeriodicWork(Config.AutoTag, ExistingPeriodicWorkPolicy.REPLACE, request);
    }
}
