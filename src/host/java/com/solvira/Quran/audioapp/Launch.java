package com.solvira.Quran.audioapp;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * The app's start on the Robolectric host: mvn test -Dtest=Launch -Dstart="SERVICE [ACTION] [KEY=VALUE]..."
 * starts a service of the manifest, runs it and every service it starts until nothing is left,
 * and prints each local broadcast the app sent. Several starts are separated by ";". An action or
 * key may be named by its constant in the service's class (ACTION_LOAD, EXTRA_FILENAME). A value
 * is a boolean (true, false), an int (12), a long (12L), a resource id (@array/playlist_files) or
 * else a string.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        for (String command : System.getProperty("start", "").split(";")) {
            String[] words = command.trim().split("\\s+");
            Class<?> service = Class.forName(Launch.class.getPackage().getName() + "." + words[0]);
            Intent intent = new Intent(host.app, service);
            for (int i = 1; i < words.length; i++) {
                int equals = words[i].indexOf('=');
                if (equals < 0) {
                    intent.setAction(constant(service, words[i]));
                } else {
                    putExtra(host, intent, constant(service, words[i].substring(0, equals)), words[i].substring(equals + 1));
                }
            }
            host.start(intent);
            host.run();
        }
        for (Intent broadcast : host.broadcasts) {
            StringBuilder line = new StringBuilder(broadcast.getAction());
            Bundle extras = broadcast.getExtras();
            for (String key : extras == null ? new String[0] : extras.keySet().toArray(new String[0])) {
                line.append("\n    ").append(key).append(" = ").append(extras.get(key));
            }
            System.out.println(line);
        }
    }

    private static String constant(Class<?> service, String word) {
        try {
            Field field = service.getDeclaredField(word);
            field.setAccessible(true);
            return (String) field.get(null);
        } catch (ReflectiveOperationException | ClassCastException e) {
            return word;
        }
    }

    private static void putExtra(Host host, Intent intent, String key, String value) {
        if (value.equals("true") || value.equals("false")) {
            intent.putExtra(key, Boolean.parseBoolean(value));
        } else if (value.matches("-?\\d+")) {
            intent.putExtra(key, Integer.parseInt(value));
        } else if (value.matches("-?\\d+L")) {
            intent.putExtra(key, Long.parseLong(value.substring(0, value.length() - 1)));
        } else if (value.matches("@\\w+/\\w+")) {
            String[] parts = value.substring(1).split("/");
            intent.putExtra(key, host.app.getResources().getIdentifier(parts[1], parts[0], host.app.getPackageName()));
        } else {
            intent.putExtra(key, value);
        }
    }
}
