package nz.co.selvifen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import nz.co.selvifen.preference.SelviFenPreferences;
import nz.co.selvifen.util.FontFactory;
import nz.co.selvifen.util.SettingsManager;
import nz.co.decorator.Decorator;
import nz.co.wicked.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DisclaimerActivity extends Activity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.disclaimer_activity);
        initDisclaimer();
    }

    @Override
    public void onBackPressed() {
        // Returning without calling super keeps the back key from finishing the activity, so the
        // caller never gets a result until the user agrees.
        return;
    }


    /**
     * Each flag starts false, meaning the section starts collapsed, and its title's click listener
     * flips it on every tap; the three sections toggle independently.
     */
    boolean disclaimerIsOpen = false;
    boolean copyrightIsOpen = false;
    boolean privacyIsOpen = false;

    private void initDisclaimer() {

        String appName = getResources().getString(R.string.app_name);

        JSONObject settings = SettingsManager.GetInstance(this).getSettings();

        JSONObject colors = null;

        // The default for settings that lack the colour.
        String text = "#000000";

        // If "colours" is absent, or it lacks "BODYTEXT", the JSONException leaves text at the
        // black default, so the screen still renders.
        try{
            colors = settings.getJSONObject("colours");
            text = colors.getString("BODYTEXT");
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "MENU JSONException DEAL JSON object failed");
            e.printStackTrace();
        }

        // Color.parseColor needs a "#RRGGBB" or "#AARRGGBB" string or a known colour name; any
        // other value from settings throws IllegalArgumentException here.
        int textColor = Color.parseColor(text);

        TextView addpoi = ((TextView) findViewById(R.id.textViewAddPoi));
        addpoi.setTextColor(textColor);
        addpoi.setTypeface(FontFactory.GetInstance().mediumItalic());

        ((Button) findViewById(R.id.button1)).setTypeface(FontFactory.GetInstance().bold());
        ((Button) findViewById(R.id.button1)).setTextColor(Color.BLACK);
        final TextView disclaimerTitleHeader = (TextView)findViewById(R.id.disclaimer_header);
        disclaimerTitleHeader.setTextColor(textColor);
        final TextView disclaimerTextTitle = (TextView)findViewById(R.id.textViewDisclaimerParagraph1);

        String paragraph1Text = getResources().getString(R.string.disclaimer_paragraph_1);

        try {
            // String.replace swaps every occurrence of the marker, so a resource that reads
            // "APPNAME requires APPNAME" comes out with the app name twice.
            paragraph1Text = paragraph1Text.replace("APPNAME", appName);
            disclaimerTextTitle.setText(paragraph1Text);
        } catch (Exception e) {
            Log.e("", " APP NAME NOT FOUND paragraph1Text");
            e.printStackTrace();
        }

        disclaimerTextTitle.setTextColor(textColor);

        final TextView disclaimerText = (TextView)findViewById(R.id.textViewDisclaimerParagraph2);
        disclaimerText.setTextColor(textColor);
        String disclaimer = getResources().getString(R.string.disclaimer_body);
        try {
            disclaimer = disclaimer.replace("APPNAME", appName);
        } catch (Exception e) {
            Log.e("", " APP NAME NOT FOUND disclaimer");
            e.printStackTrace();
        }
        // The anonymous click listeners below can only capture final locals, so each substituted
        // string is copied into a final variable first.
        final String disclaimerToDisplay = disclaimer;

        disclaimerTextTitle.setTextColor(textColor);

        final TextView copyrightText = (TextView)findViewById(R.id.textViewDisclaimerParagraph3);

        String copyright = getResources().getString(R.string.disclaimer_paragraph_3);
        try {
            copyright = copyright.replace("APPNAME", appName);
        } catch (Exception e) {
            Log.e("", " APP NAME NOT FOUND copyright");
            e.printStackTrace();
        }
        final String copyrightToDisplay = copyright;
        copyrightText.setTextColor(textColor);

        final TextView privacyText = (TextView)findViewById(R.id.textViewDisclaimerParagraph4);

        String privacy = getResources().getString(R.string.privacy_body);
        try {
            privacy = privacy.replace("APPNAME", appName);
        } catch (Exception e) {
            Log.e("", " APP NAME NOT FOUND privacy");
            e.printStackTrace();
        }
        final String privacyToDisplay = privacy;
        privacyText.setTextColor(textColor);



        final TextView disclaimerTitle = (TextView)findViewById(R.id.disclaimer_title);
        disclaimerTitle.setTextColor(textColor);
        // Opening sets size 16 and puts the stored text back; closing sets size 0 and empty text,
        // which collapses the view without removing it from the layout.
        disclaimerTitle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                disclaimerIsOpen = !disclaimerIsOpen;
                if (disclaimerIsOpen) {
                    disclaimerText.setTextSize(16);
                    disclaimerText.setText(disclaimerToDisplay);
                } else {
                    disclaimerText.setTextSize(0);
                    disclaimerText.setText("");
                }
            }
        });

        final TextView copyrightTitle = (TextView)findViewById(R.id.copyright_title);
        copyrightTitle.setTextColor(textColor);
        copyrightTitle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                copyrightIsOpen = !copyrightIsOpen;
                if (copyrightIsOpen) {
                    copyrightText.setTextSize(16);
                    copyrightText.setText(copyrightToDisplay);
                } else {
                    copyrightText.setTextSize(0);
                    copyrightText.setText("");

                }
            }
        });

        final TextView privacyTitle = (TextView)findViewById(R.id.privacy_title);
        privacyTitle.setTextColor(textColor);
        privacyTitle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                privacyIsOpen = !privacyIsOpen;
                if (privacyIsOpen) {
                    privacyText.setTextSize(16);
                    privacyText.setText(privacyToDisplay);
                } else {
                    privacyText.setTextSize(0);
                    privacyText.setText("");
                }
            }
        });


        final TextView disclaimerTitleFooter = (TextView)findViewById(R.id.textViewDisclaimerFooter);
        disclaimerTitleFooter.setTextColor(textColor);

        Button agree = (Button)findViewById(R.id.buttonDisclaimerAgree);
        // The gradient is drawn by Decorator with white as its colour argument; the button's click
        // handler below is the activity's only exit.
        Decorator.GetInstance(this).applyButtonGradient(agree,Color.WHITE);
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stores 3 as the terms version the user accepted, then returns an empty intent
                // with RESULT_OK so the caller's onActivityResult can tell acceptance apart from
                // other outcomes.
                SelviFenPreferences.setTermsVersionNoAgreed(3);
                Intent returnIntent = new Intent();
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });




        disclaimerTitleFooter.setTextColor(textColor);

    }

}
