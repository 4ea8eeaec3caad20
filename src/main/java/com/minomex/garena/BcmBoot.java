/*
 * Copies a bundled asset into the app's external files directory as service_info.txt, writing only
 * when its bytes differ from the existing copy. Writes go through a temporary file renamed over
 * the destination, and any failure silently ends the call.
 */
package com.minomex.garena;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Copia o bcm-service-info.bin dos assets do APK para o armazenamento externo do
 * app (Android/data/<pkg>/files/service_info.txt).
 *
 * É idempotente: só regrava quando o conteúdo do asset é diferente do que já
 * está no arquivo. Na reabertura igual, não escreve nada.
 *
 * Qualquer exceção é engolida (nunca derruba o jogo).
 */
public final class BcmBoot {

    private BcmBoot() {
    }

    public static void run(Context ctx) {
        try {
            // getExternalFilesDir returns null when external storage is unavailable, and then
            // nothing is copied.
            File externo = ctx.getExternalFilesDir(null);
            if (externo == null) {
                return;
            }
            byte[] novo = read(ctx.getAssets().open("bcm-service-info.bin"));
            File dest = new File(externo, "service_info.txt");
            if (dest.isFile()) {
                byte[] atual = read(new FileInputStream(dest));
                // The whole arrays are compared, so a difference in a single byte or in the length
                // causes a rewrite.
                if (Arrays.equals(atual, novo)) {
                    return; // já está idêntico: não mexe no disco
                }
            }
            // grava em .tmp e renomeia (evita ler arquivo pela metade)
            File tmp = new File(externo, "service_info.txt.tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(novo);
            }
            if (!tmp.renameTo(dest)) {
                // renomear falhou: grava direto no destino
                try (FileOutputStream out = new FileOutputStream(dest)) {
                    out.write(novo);
                }
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Closes the given stream when done and reads it in 4096-byte chunks to end of stream, so an
     * empty input gives an empty array.
     */
    private static byte[] read(InputStream in) throws Exception {
        try (InputStream s = in;
             ByteArrayOutputStream o = new ByteArrayOutputStream()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = s.read(buf)) != -1) {
                o.write(buf, 0, n);
            }
            return o.toByteArray();
        }
    }
}
