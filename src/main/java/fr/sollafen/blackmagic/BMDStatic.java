/*
 * Helpers and numeric source codes shared by the switcher code. The byte helpers print buffers for
 * inspection, turn hex text into bytes, test flag bits and join two bytes into a big-endian 16-bit
 * value; BMPacket relies on bitmask and word to read its headers. The image path goes from
 * createFileCache to prepImageForSwitcher: an image file is decoded, scaled to 1920×1080 and
 * packed into 4 bytes per pixel of alpha, luma and chroma, then written to disk with its MD5
 * digest. The nested classes hold plain int codes for video, auxiliary, audio and media-player
 * sources.
 */
package fr.sollafen.blackmagic;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;

import javax.imageio.ImageIO;

public class BMDStatic {

    /**
     * Prints the whole buffer by passing its length as the limit.
     */
    public static void print(byte[] buff) {
        print(buff, buff.length);
    }

    /**
     * Prints the first limit bytes four times, in columns 8 characters wide: as zero-padded
     * binary, as a character, as unsigned decimal and as hexadecimal, so 0x41 shows as 01000001,
     * A, 65 and 41. A limit above the buffer length prints every byte; a limit of zero prints only
     * blank lines.
     */
    public static void print(byte[] buff, int limit) {
        int i = 0;
        for (byte b : buff) {
            if (i < limit) {
                i++;

                // Masking with 0xFF prints a negative byte as its own 8 bits, so -1 shows as
                // 11111111 instead of 32 ones.
                System.out.print(String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0') + " ");
            }
        }
        System.out.println();
        i = 0;
        for (byte b : buff) {
            if (i < limit) {
                i++;

                // The signed byte is cast directly, so a negative byte widens to a char near
                // 0xFFFF rather than to 128–255.
                System.out.print(String.format("%8c", (char) b) + " ");
            }
        }
        System.out.println();
        i = 0;
        for (byte b : buff) {
            if (i < limit) {
                i++;

                System.out.print(String.format("%8d", b & 0xFF) + " ");
            }
        }
        System.out.println();
        System.out.println();
        i = 0;
        for (byte b : buff) {
            if (i < limit) {
                i++;

                // %h prints an Integer's hash code in hex, which is the value itself, so 255 shows
                // as ff.
                System.out.print(String.format("%8h", b & 0xFF) + " ");
            }
        }
        System.out.println();
        System.out.println();
    }

    /**
     * Reads the string two characters at a time, high nibble first: "0AFF" gives {0x0A, (byte)
     * 0xFF}. The array size is len / 2, so an even length is expected.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * True only when every bit of mask is also set in value; other bits of value are ignored, and
     * a mask of 0 always gives true.
     */
    public static boolean bitmask(int value, int mask) {
        return (value & mask) == mask;
    }

    /**
     * Joins two bytes as an unsigned big-endian value; masking stops sign extension, so 0x01, 0x2C
     * gives 300 and 0xFF, 0xFF gives 65535 rather than a negative number.
     */
    public static int word(byte high, byte low) {
        return (high & 0xFF) << 8 | (low & 0xFF);
    }

    /**
     * Same as the byte form; only the low 8 bits of each int count, so callers can pass pre-masked
     * values such as packet[0] & 0x07.
     */
    public static int word(int high, int low) {
        return (high & 0xFF) << 8 | (low & 0xFF);
    }

    // ==========================================================
    public static byte[] prepImageForSwitcher(BufferedImage image, int width, int height) throws IOException {

        /* First resize the image */
        Image tmp = image.getScaledInstance(width, height, Image.SCALE_SMOOTH);
        // The scaled image is drawn into an ARGB buffer of exactly width×height so getRGB can read
        // it with a fixed row stride.
        BufferedImage destImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g2d = destImage.createGraphics();
        g2d.drawImage(tmp, 0, 0, null);
        g2d.dispose();

        /* Convert each pair of ARGB pixels to 10-bit YUV 4:2:2 with alpha */
        int rgb[] = new int[width * height];
        // Fills rgb row by row with one 0xAARRGGBB int per pixel.
        destImage.getRGB(0, 0, width, height, rgb, 0, width);

        // Four output bytes per pixel; at 1920×1080 this is 8,294,400 bytes.
        byte raw[] = new byte[width * height * 4];

        int i;
        // Pixels are taken in pairs: the first of each pair carries the blue-difference chroma (U)
        // and the second the red-difference chroma (V), each computed from that pixel alone, which
        // gives the 4:2:2 layout.
        for (i = 0; i < width * height; i += 2) {
            int[] rgb1 = {(rgb[i + 0] >> 24) & 0xff, (rgb[i + 0] >> 16) & 0xff, (rgb[i + 0] >> 8) & 0xff, (rgb[i + 0]) & 0xff};
            int[] rgb2 = {(rgb[i + 1] >> 24) & 0xff, (rgb[i + 1] >> 16) & 0xff, (rgb[i + 1] >> 8) & 0xff, (rgb[i + 1]) & 0xff};

            int r1 = rgb1[1], g1 = rgb1[2], b1 = rgb1[3], y1, u1;
            int r2 = rgb2[1], g2 = rgb2[2], b2 = rgb2[3], y2, v2;
            // Scales 8-bit alpha up so that 255 becomes 943, filling most of the wider alpha field
            // used below.
            int a1 = (int) (rgb1[0] * 3.7);
            int a2 = (int) (rgb2[0] * 3.7);

            // Integer formulas give 8-bit studio-range values with rounding (+128 before >> 8),
            // then * 4 - 1 widens them to 10 bits: white gives luma 235 and then 939, black gives
            // 16 and then 63, and a gray pixel's chroma gives 128 and then 511.
            y1 = (((66 * r1 + 129 * g1 + 25 * b1 + 128) >> 8) + 16) * 4 - 1;
            u1 = (((-38 * r1 - 74 * g1 + 112 * b1 + 128) >> 8) + 128) * 4 - 1;
            y2 = (((66 * r2 + 129 * g2 + 25 * b2 + 128) >> 8) + 16) * 4 - 1;
            v2 = (((112 * r2 - 94 * g2 - 18 * b2 + 128) >> 8) + 128) * 4 - 1;

            // Each pair takes 8 bytes starting at i * 4, and each pixel is packed big-endian into
            // 32 bits: 12 bits of alpha, 10 of chroma and 10 of luma.
            int j = i * 4;
            // Byte 0 holds alpha bits 11–4, byte 1 alpha bits 3–0 then chroma bits 9–6, byte 2
            // chroma bits 5–0 then luma bits 9–8, and byte 3 the low luma byte; opaque white packs
            // to 0x3A, 0xF7, 0xFF, 0xAB.
            raw[j + 0] = (byte) (a1 >> 4);
            raw[j + 1] = (byte) ((a1 & 0xF) << 4 | u1 >> 6);
            raw[j + 2] = (byte) ((u1 & 0x3F) << 2 | y1 >> 8);
            raw[j + 3] = (byte) (y1 & 0xFF);
            raw[j + 4] = (byte) (a2 >> 4);
            raw[j + 5] = (byte) ((a2 & 0xF) << 4 | v2 >> 6);
            raw[j + 6] = (byte) ((v2 & 0x3F) << 2 | y2 >> 8);
            raw[j + 7] = (byte) (y2 & 0xFF);
        }

        return raw;
    }

    /**
     * Prépare un cache md5 et binaire de l’image
     * @param path Fichier source
     * @param target Fichier binaire
     * @param md5target Fichier md5
     * @throws Exception 
     */
    public static void createFileCache(Path path, Path target, Path md5target) throws Exception {
        System.out.println("Create cache file for logo");
        BufferedImage logo = ImageIO.read(path.toFile());
        System.out.println("End of Load image -> prepare");
        // Scales to 1920×1080 whatever the source size or aspect ratio.
        byte[] data = prepImageForSwitcher(logo, 1920, 1080);

        // The digest covers the packed switcher bytes, not the source file, so it identifies the
        // converted image.
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(data);

        // Writes the 16 raw digest bytes, not hex text, before the image data is written.
        Files.write(md5target, md.digest(), StandardOpenOption.CREATE);
        System.out.println("End of prepare");
        Files.write(target, data, StandardOpenOption.CREATE);
    }

    // ==========================================================
    // Enumerations

    public static class VideoSrc {

        /**
         * Codes are grouped by range: 0 for black, 1–20 for inputs, then blocks by thousands for
         * colors, media players, key masks, super source, clean feeds and auxiliaries, with the
         * program and preview outputs from 10010; UNKNOWN is 32666.
         */
        public static int BLACK = 0;
        public static int Input_1 = 1;
        public static int Input_2 = 2;
        public static int Input_3 = 3;
        public static int Input_4 = 4;
        public static int Input_5 = 5;
        public static int Input_6 = 6;
        public static int Input_7 = 7;
        public static int Input_8 = 8;
        public static int Input_9 = 9;
        public static int Input_10 = 10;
        public static int Input_11 = 11;
        public static int Input_12 = 12;
        public static int Input_13 = 13;
        public static int Input_14 = 14;
        public static int Input_15 = 15;
        public static int Input_16 = 16;
        public static int Input_17 = 17;
        public static int Input_18 = 18;
        public static int Input_19 = 19;
        public static int Input_20 = 20;
        public static int Color_Bars = 1000;
        public static int Color_1 = 2001;
        public static int Color_2 = 2002;
        public static int Media_Player_1 = 3010;
        public static int Media_Player_1_Key = 3011;
        public static int Media_Player_2 = 3020;
        public static int Media_Player_2_Key = 3021;
        public static int Key_1_Mask = 4010;
        public static int Key_2_Mask = 4020;
        public static int Key_3_Mask = 4030;
        public static int Key_4_Mask = 4040;
        public static int DSK_1_Mask = 5010;
        public static int DSK_2_Mask = 5020;
        public static int Super_Source = 6000;
        public static int Clean_Feed_1 = 7001;
        public static int Clean_Feed_2 = 7002;
        public static int Auxilary_1 = 8001;
        public static int Auxilary_2 = 8002;
        public static int Auxilary_3 = 8003;
        public static int Auxilary_4 = 8004;
        public static int Auxilary_5 = 8005;
        public static int Auxilary_6 = 8006;
        public static int ME_1_Prog = 10010;
        public static int ME_1_Prev = 10011;
        public static int ME_2_Prog = 10020;
        public static int ME_2_Prev = 10021;
        public static int UNKNOWN = 32666;

    }

    public static class AuxSrc {

        /**
         * Zero-based indices, so Auxilary_1 is 0 here but 8001 in VideoSrc.
         */
        public static int Auxilary_1 = 0;
        public static int Auxilary_2 = 1;
        public static int Auxilary_3 = 2;
        public static int Auxilary_4 = 3;
        public static int Auxilary_5 = 4;
        public static int Auxilary_6 = 5;
    }
    
        public static class AudioSrc {

        /**
         * Inputs reuse the 1–20 codes of VideoSrc; external connectors and media players use codes
         * in the 1000s and 2000s.
         */
        public static int Input_1 = 1;
        public static int Input_2 = 2;
        public static int Input_3 = 3;
        public static int Input_4 = 4;
        public static int Input_5 = 5;
        public static int Input_6 = 6;
        public static int Input_7 = 7;
        public static int Input_8 = 8;
        public static int Input_9 = 9;
        public static int Input_10 = 10;
        public static int Input_11 = 11;
        public static int Input_12 = 12;
        public static int Input_13 = 13;
        public static int Input_14 = 14;
        public static int Input_15 = 15;
        public static int Input_16 = 16;
        public static int Input_17 = 17;
        public static int Input_18 = 18;
        public static int Input_19 = 19;
        public static int Input_20 = 20;
        public static int XLR = 1001;
        public static int AES_EBU = 1101;
        public static int RCA = 1201;
        public static int MP1 = 2001;
        public static int MP2 = 2002;
        
        /**
         * Builds a new 25-element array on each call from the current field values, in declaration
         * order: the twenty inputs, then XLR, AES_EBU, RCA, MP1 and MP2.
         */
        public static int[] getAudioSrc() {
            int[] retour = {Input_1,
                Input_2,
                Input_3,
                Input_4,
                Input_5,
                Input_6,
                Input_7,
                Input_8,
                Input_9,
                Input_10,
                Input_11,
                Input_12,
                Input_13,
                Input_14,
                Input_15,
                Input_16,
                Input_17,
                Input_18,
                Input_19,
                Input_20,
                XLR,
                AES_EBU,
                RCA,
                MP1,
                MP2};

            return retour;
        }
    }

    public static class MEDIASRC {

        /**
         * Zero-based media player indices, unlike the 3010 and 3020 codes in VideoSrc.
         */
        public static int Media_Player_1 = 0;
        public static int Media_Player_2 = 1;
    }
}
