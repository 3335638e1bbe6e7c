/*
 * Answers the engine's voice data check at once, without showing a screen. It reports success,
 * lists sixteen fixed voices as available and none as missing.
 */
package com.misaro.speedreadwithspritzapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;

public class Required extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each entry pairs a three-letter language code with a three-letter country code, the form
        // that the voice check results use.
        ArrayList<String> available = new ArrayList<String>();
        ArrayList<String> unavailable = new ArrayList<String>();
        available.add("ita-ita");
        available.add("pol-pol");
        available.add("eng-usa");
        available.add("rus-rus");
        available.add("deu-deu");
        available.add("jpn-jpn");
        available.add("spa-esp");
        available.add("spa-usa");
        available.add("por-bra");
        available.add("eng-gbr");
        available.add("ind-idn");
        available.add("nld-nld");
        available.add("kor-kor");
        available.add("hin-ind");
        available.add("eng-ind");
        available.add("fra-fra");

        super.onCreate(savedInstanceState);

        Intent returnData = new Intent();
        // These keys are the values of TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES and
        // EXTRA_UNAVAILABLE_VOICES.
        returnData.putStringArrayListExtra("availableVoices", available);
        returnData.putStringArrayListExtra("unavailableVoices", unavailable);
        // With an empty unavailable list, every voice is reported as installed.
        setResult(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, returnData);
        // finish returns the result to the caller right away; no layout is ever set.
        finish();
    }
}
