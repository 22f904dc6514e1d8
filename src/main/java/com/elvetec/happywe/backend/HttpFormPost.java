/*
 * Sends a multipart/form-data POST by hand over HttpURLConnection and returns the response body as
 * text. execute writes one part per map entry. Keys listed in fileKeys go to addFileParameter,
 * which streams the named file, and all other keys go to addTextParameter. The closing boundary
 * follows the last part. The body is returned for any status, read from the error stream for
 * non-2xx codes, and null comes back when no stream exists or an IOException occurs.
 */
package com.elvetec.happywe.backend;

import com.elvetec.happywe.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Class that can be used to do a multipart form post to a URL
 */
public class HttpFormPost {
    private static final String lineEnd = "\r\n";
    private static final String twoHyphens = "--";
    /**
     * Fixed boundary string: each part starts with --***** and the body ends with --*****--.
     */
    private static final String boundary = "*****";
    private static final int maxBufferSize = 1024;
    /**
     * Keys whose values are file paths rather than text; only image is listed.
     */
    private static final String[] fileKeys = new String[] { "image" };


    public static String execute(URL connectURL, HashMap<String, String> params) {
        return execute(connectURL, params, null);
    }

    public static String execute(URL connectURL, Map<String, String> params, String accessToken) {
        // Connection instance
        HttpURLConnection connection = null;

        // Content stream
        InputStream is;

        try
        {
            // Open connection
            connection = (HttpURLConnection)connectURL.openConnection();

            // Define settings
            connection.setConnectTimeout(15 * 1000);
            // Connecting gives up after 15 s and reading after 30 s; either timeout is an
            // IOException, so the call returns null.
            connection.setReadTimeout(30 * 1000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            // Set the method to post
            connection.setRequestMethod("POST");

            // Set the required headers
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("AppVersion", MyApplication.versionName);
            connection.setRequestProperty("Platform", "Android");
            connection.setRequestProperty("Language", Locale.getDefault().getLanguage());

            // Only a null token leaves out the header; an empty string is still sent.
            if (accessToken != null) {
                connection.setRequestProperty("SessionToken", accessToken);
            }

            // Set the content-type header for sending multi-part form data
            connection.setRequestProperty("Content-Type", "multipart/form-data;charset=utf-8;boundary=" + boundary);

            // Create output stream to send data to
            try (DataOutputStream dos = new DataOutputStream(connection.getOutputStream())) {
                // Post form variables
                for (String key : params.keySet()) {
                    // Is this a text parameter, or a file parameter?
                    if (Arrays.asList(fileKeys).contains(key)) {
                        // The map value is taken as a local file path, not as file content.
                        addFileParameter(key, params.get(key), dos);
                    } else {
                        addTextParameter(key, params.get(key), dos);
                    }
                }

                // Closing boundary of the multipart form data
                dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                // Flush output buffer
                dos.flush();
            }

            // Check for connection errors
            int responseCode = connection.getResponseCode();
            // Any 2xx code counts as success, and otherwise the error stream is read, so the
            // returned string alone does not show whether the request succeeded.
            if (responseCode >= 200 && responseCode < 300) {
                is = connection.getInputStream();
            } else {
                is = connection.getErrorStream();
            }

            // No response stream available
            if (is == null) {
                // getErrorStream returns null when the server sent no error body.
                return null;
            }

            try (ByteArrayOutputStream bo = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    bo.write(buffer, 0, len);
                }
                // Decoded as UTF-8 whatever charset the server declares.
                return bo.toString("UTF-8");
            } finally {
                // Close stream
                if (is != null) {
                    is.close();
                }
            }
        } catch (MalformedURLException e) {
            // The exception is only logged, and control falls through to the final return null.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Close connection
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    private static void addFileParameter(String imageKeyName, String existingFileName, DataOutputStream dos) throws IOException {
        // Make sure the file exists
        File file = new File(existingFileName);
        // A missing, non-regular or zero-length file throws FileNotFoundException, which is an
        // IOException, so execute stops mid-body and returns null.
        if (!file.isFile() || file.length() == 0) {
            throw new FileNotFoundException("Image file is missing or empty");
        }

        // Part boundary and headers for the file data
        dos.writeBytes(twoHyphens + boundary + lineEnd);
        // Only the last path element goes into filename, so pics/photo.jpg becomes photo.jpg.
        // writeBytes keeps just the low byte of each char, so this header needs ASCII names.
        dos.writeBytes("Content-Disposition: form-data; name=\"" + imageKeyName + "\";filename=\"" + file.getName() + "\"" + lineEnd);
        // The part is labelled image/jpeg whatever the file's real format.
        dos.writeBytes("Content-Type: image/jpeg" + lineEnd + lineEnd);

        // create a buffer of maximum size
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            byte[] buffer = new byte[maxBufferSize];
            int bytesRead;

            // read file and write it into form...
            while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                // Copies at most maxBufferSize bytes per read and writes only bytesRead, so the
                // last partial chunk is not padded.
                dos.write(buffer, 0, bytesRead);
            }
        }

        // A CRLF ends the file data so that the next boundary starts on its own line.
        dos.writeBytes(lineEnd);
    }

    private static void addTextParameter(String keyName, String value, DataOutputStream dos) throws IOException {
        dos.writeBytes(twoHyphens + boundary + lineEnd);
        dos.writeBytes("Content-Disposition: form-data; name=\"" + keyName+"\"");
        dos.writeBytes(lineEnd);
        dos.writeBytes("Content-Type: text/plain; charset=utf-8");
        dos.writeBytes(lineEnd);
        dos.writeBytes(lineEnd);

        // Unlike the header lines, the value is written as real UTF-8 bytes. A null value throws
        // NullPointerException, which execute does not catch.
        dos.write(value.getBytes(Charset.forName("UTF-8")));
        dos.writeBytes(lineEnd);
    }
}
