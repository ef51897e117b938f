/*
 * Sends a form-encoded HTTPS POST to one URL and collects the reply. Parameters are gathered with
 * addParam, then post() runs synchronously on the calling thread. It moves the state from
 * STATE_NONE to STATE_POSTING to STATE_RECEIVING and back to STATE_NONE, reporting each change and
 * any failure to an optional Handler. It returns the body text for text or JSON replies, the
 * content type for other replies, and "" on failure. The raw bytes, decoded text, type and length
 * stay in fields for the getters after the call.
 */
package utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import info.guardianproject.netcipher.NetCipher;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class ePNHttpPost {

    /**
     * Optional; when null, post() sends no state or error messages.
     */
    protected Handler mHandler;
    protected List<NameValuePair> myParams;
    protected Logger myLogger;
    protected String sURL;
    /**
     * Value of Message.what. State messages carry the new state in arg1 and -1 in arg2.
     */
    public final static int MESSAGE_STATE_CHANGE = 0;
    public final static int MESSAGE_ERROR = 1;

    /**
     * errType codes placed in the Bundle of a MESSAGE_ERROR message, alongside an errMsg string.
     */
    public final static int ERR_STATE = 0;
    public final static int ERR_POST = 1;

    public final static int STATE_NONE = 0;
    public final static int STATE_POSTING = 1;
    public final static int STATE_RECEIVING = 2;

    private byte[] contentRaw;
    private String contentString;
    private String contentType = "";

    private int mState;
    private int contentLength;

    /**
     * Milliseconds, used for both the connect and the read timeout; 50000 is 50 seconds.
     */
    public int timeout = 50000;


    public ePNHttpPost(String pURL) {
        this.sURL = pURL;
        this.myParams = new ArrayList<NameValuePair>();
    }

    public ePNHttpPost(String pURL, Handler pHandler) {
        this.sURL = pURL;
        this.mHandler = pHandler;
        this.myParams = new ArrayList<NameValuePair>();
    }

    public void setTimeout(int timeout){
        this.timeout = timeout;
    }

    public void addParam(String pParam, String pValue) {
        myParams.add(new BasicNameValuePair(pParam, pValue));
    }

    /**
     * Converts with toString, so a null value throws NullPointerException.
     */
    public void addParam(String pParam, CharSequence pValue) {
        myParams.add(new BasicNameValuePair(pParam, pValue.toString()));
    }

    public void setHandler(Handler pHandler) {
        this.mHandler = pHandler;
    }

    private void setState(int pState) {
        this.mState = pState;

        // Give the new state to the Handler
        if (mHandler != null)
            mHandler.obtainMessage(MESSAGE_STATE_CHANGE, mState, -1).sendToTarget();
    }

    public int getState() {
        return mState;
    }

    /**
     * Writes the URL and each parameter name and value to the Android log.
     */
    public void debug() {
        Log.i("URL", sURL);
        for (int k = 0; k < myParams.size(); k++) {
            NameValuePair iParam = myParams.get(k);
            Log.i("Param " + k, iParam.getName() + " : " + iParam.getValue());
        }
    }

    public String post() {

        // Refuses to post while a previous post is still in progress. The "" returned here matches
        // the failure return, so only the Handler message tells the cases apart.
        if (mState != STATE_NONE) {
            if (mHandler != null) {
                Message msg = mHandler.obtainMessage(MESSAGE_ERROR);
                Bundle bundle = new Bundle();
                bundle.putString("errMsg", "Invalid State for Posting");
                bundle.putInt("errType", ERR_STATE);
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }

            return "";
        }

        HttpsURLConnection myConn = null;
        setState(STATE_POSTING);

        String sRetValue = "";

        InputStream is;
        try {
            URL mURL = new URL(sURL);
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(myParams);

            myConn = NetCipher.getHttpsURLConnection(mURL);
            myConn.setRequestMethod("POST");
            myConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Taken from the encoded entity, so it matches the body written below.
            myConn.setRequestProperty("Content-Length", Long.toString(entity.getContentLength()));
            myConn.setRequestProperty("User-Agent", "ePNMobile Android 4.1.7");
            myConn.setDoInput(true);
            myConn.setDoOutput(true);
            myConn.setUseCaches(false);
            myConn.setAllowUserInteraction(false);
            myConn.setConnectTimeout(timeout);
            myConn.setReadTimeout(timeout);
            myConn.connect();

            // Reads the URL-encoded body back out of the entity as text. Dropping line breaks with
            // readLine is harmless because the encoded form contains none.
            BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()), 4800);
            StringBuffer sb = new StringBuffer();
            String outputString;
            while ((outputString = br.readLine()) != null) {
                sb.append(outputString);
            }

            // writeBytes keeps only the low byte of each char. That suffices because URL-encoded
            // text is ASCII.
            DataOutputStream wr = new DataOutputStream(myConn.getOutputStream());
            wr.writeBytes(sb.toString());
            wr.flush();
            wr.close();

            setState(STATE_RECEIVING);

            is = (myConn.getResponseCode() == 200 ? myConn.getInputStream() : myConn.getErrorStream());
            // A missing Content-Type makes toLowerCase throw. The outer catch then reports
            // ERR_POST and returns "".
            contentType = myConn.getContentType().toLowerCase();
            contentLength = myConn.getContentLength();

            // An unknown length (-1) starts the buffer at 256 bytes.
            contentLength = (contentLength != -1 ? contentLength : 256);

            int bytesRead, bufSize = 256;
            byte[] byteData = new byte[bufSize];
            ByteBuffer byteConv = ByteBuffer.allocate(contentLength);

            try {
                bytesRead = 0;
                BufferedInputStream buf = new BufferedInputStream(is);

                while (bytesRead >= 0) {
                    bytesRead = buf.read(byteData, 0, bufSize);
                    if (bytesRead == -1)
                        break;
                    // Grows the buffer when a chunk will not fit. Example: capacity 256, position
                    // 250, 6 bytes free, 256 bytes read. newSize becomes 512, the 250 bytes are
                    // copied, and 262 bytes are now free. Because each read is at most bufSize,
                    // one 256-byte step is always enough.
                    if (byteConv.remaining() < bytesRead) {
                        int newSize = byteConv.capacity() + bufSize;
                        while ((newSize - byteConv.remaining()) < bytesRead) {
                            newSize += bufSize;
                        }
                        ByteBuffer newByteConv = ByteBuffer.allocate(newSize);
                        newByteConv.put(byteConv.array(), byteConv.arrayOffset(), byteConv.position());
                        byteConv = newByteConv;
                    }

                    byteConv.put(byteData, 0, bytesRead);
                }
                buf.close();
            } catch (IOException e) {
                // A read error drops whatever arrived before it; the post fails as below.
                Log.i(ePNStringUtils.GlobalTag, "ePNHttpPost.post: Error Reading Raw Stram", e);
                throw e;
            }

            // Sized by the bytes actually received, not by the declared Content-Length.
            contentRaw = new byte[byteConv.position()];
            byteConv.rewind();
            byteConv.get(contentRaw);
            // Decoded with the platform default charset.
            contentString = new String(contentRaw);
            // For other content types the body is returned only through getContentString and
            // getContentBytes.
            sRetValue = ((contentType.startsWith("text/") || contentType.contains("json")) ? contentString : contentType.toLowerCase());

        } catch (Exception myEx) {
            if (mHandler != null) {
                Message msg = mHandler.obtainMessage(MESSAGE_ERROR);
                Bundle bundle = new Bundle();
                bundle.putString("errMsg", "Error Posting Data To Gateway");
                bundle.putInt("errType", ERR_POST);
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }
        }

        // Resets after success and failure alike, so the same object can post again; the Handler
        // sees STATE_NONE.
        setState(STATE_NONE);
        if (myConn != null) {
            myConn.disconnect();
        }

        return sRetValue;
    }

    public byte[] getContentBytes() {
        // Returns a copy. Before the first successful read contentRaw is null, and this throws
        // NullPointerException.
        return contentRaw.clone();
    }

    public String getContentString() {
        return contentString;
    }

    public String getContentType() {
        return contentType;
    }

    public int getContentLength() {
        return contentLength;
    }

    private void trustEveryone() {
        try {
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new X509TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain,
                                               String authType) throws CertificateException {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain,
                                               String authType) throws CertificateException {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(
                    context.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
