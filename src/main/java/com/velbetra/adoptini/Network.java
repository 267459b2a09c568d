/*
 * Runs HTTP requests on an AsyncTask background thread and reports the outcome to an onTaskEnd
 * listener on the UI thread. A Post is set up by its constructor (GET, raw JSON POST, form-encoded
 * POST to a second URL, or multipart POST with files) and by its public flags. doInBackground then
 * opens the connection, writes the body and reads the success or error stream into out,
 * response_string, response_html and, when it parses, a JSONObject. onPostExecute calls onTaskEnd
 * first and then either the three success callbacks or the two failure callbacks. The static host
 * is shared by all callers and changed only by debug; the subclasses only pick a constructor and a
 * request type.
 */
package com.velbetra.adoptini;

import Extensions.StringFormatter;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Patterns;
import android.webkit.URLUtil;

import classes.PostFile;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import tools.Tools;

public class Network {
    public static boolean is_debug = false;
    /**
     * Sets the flag and the shared host together: false restores the production base and true
     * selects a development server base. Only code that reads host after this call sees the
     * change.
     */
    public static void debug(boolean is_debug_mode){
        Network.is_debug = is_debug_mode;
        if (is_debug_mode==false)
            Network.host = "https://www.jobboard.example" ;
        else
            Network.host = "http://192.168.1.99:8000" ;
    }
    public Network instance = this;
    public static String host = "https://www.jobboard.example" ;

    /**
     * Only onSuccess, onFailed and onTaskEnd must be implemented; the default methods do nothing,
     * so a listener overrides just the forms it needs. onTaskEnd always comes before either group,
     * with the raw output text or null.
     */
    public interface onTaskEnd {
        public void onSuccess(JSONObject result);
        public default void onSuccess_String(String result){};
        public default void onSuccess_html(String result,String metadata){};
        public void onFailed(String e);
        public default void onFailed_ResponseCode(String e,int code){};
        public void onTaskEnd(String r);
    }

    /**
     * A string must pass three checks: java.net.URL must parse it, URLUtil must accept it and the
     * whole string must match Patterns.WEB_URL. A bare domain with no scheme already makes new URL
     * throw MalformedURLException, so it returns false.
     */
    public static boolean IsValidUrl(String url) {
        try {
            new URL(url);
            return URLUtil.isValidUrl(url) && Patterns.WEB_URL.matcher(url).matches();
        } catch (MalformedURLException e) {
            return false ;
        }
    }

    public static class Post extends AsyncTask<String , Void, String> {
        public enum Type{GET,POST};
        /**
         * Written in doInBackground and read by onPostExecute to choose between the success and
         * failure callbacks.
         */
        boolean success ;
        String exception;
        JSONObject json ;
        /**
         * When true, a GET sends no JSON Content-Type or Accept header, so the request does not
         * ask for JSON.
         */
        public boolean load_full_html = false ;
        PostFile[] files ;
        /**
         * When true, a 2xx body goes through parse_html_meta and the result reaches onSuccess_html
         * as its metadata argument.
         */
        public boolean get_meta = false ;
        /**
         * delay is in milliseconds and is used only when usedelay is true; the sleep happens on
         * the background thread, after the string conversion and before the connection opens.
         */
        public boolean usedelay = false ;
        public int delay = 0 ;
        Post.Type type;
        boolean postasget = false ;
        /**
         * Request target when directJson is false; url is then sent only as the REFERER header.
         */
        String urlValidation ;
        /**
         * true sends json as a raw JSON body to url; false sends a form or multipart body to
         * urlValidation.
         */
        private boolean directJson = true ;
        String url ;
        boolean uploadFile = false ;
        private onTaskEnd listener  ;
        /**
         * Holds 400 for any 4xx status and 500 for any 5xx; it stays 0 for other non-2xx codes
         * such as 3xx and when an exception ends the request.
         */
        int responseCode ;

        /**
         * Multipart delimiters: each part opens with "--*****" and CRLF, and the body ends with
         * "--*****--" and CRLF. The boundary also appears in the Content-Type header, so the two
         * must change together.
         */
        String crlf = "\r\n";
        String twoHyphens = "--";
        String boundary =  "*****";
        JSONObject response = null;
        /**
         * Raw text of the success body or of the error body, each line followed by a newline.
         */
        public String response_string = null ;
        String response_html = null ;

        public boolean nocache = false ;

        /**
         * GET with no body, reached through the Get subclass.
         */
        private Post(String url ,onTaskEnd listener) {
            this.url = url;
            this.listener = listener ;
            this.type = Post.Type.GET ;
        }
        /**
         * Form-encoded POST: json is sent as key=value pairs to urlValidation.
         */
        public Post(JSONObject json ,String url, String urlValidation,onTaskEnd listener) {
            this.json = json;
            this.urlValidation = urlValidation ;
            this.url = url ;
            this.listener = listener ;
            this.directJson = false ;
            type = Post.Type.POST ;
        }
        /**
         * Raw JSON POST of json to url.
         */
        public Post(JSONObject json ,String url ,onTaskEnd listener) {
            this.json = json;
            this.url = url ;
            this.listener = listener ;
            this.directJson = true ;
            type = Post.Type.POST ;
        }
        /**
         * Multipart POST to url carrying the files and every json field.
         */
        private Post(PostFile[] filesBytes ,JSONObject json , String url ,onTaskEnd listener) {
            this.files = filesBytes;
            this.json = json;
            this.url = url ;
            this.listener = listener ;
            this.directJson = true ;
            this.uploadFile = true ;
            type = Post.Type.POST ;
        }
        /**
         * Multipart POST to urlValidation carrying the files and every json field.
         */
        private Post(PostFile[] filesBytes ,JSONObject json , String url, String urlValidation,onTaskEnd listener) {
            this.files = filesBytes;
            this.json = json;
            this.urlValidation = urlValidation ;
            this.url = url ;
            this.listener = listener ;
            this.directJson = false ;
            this.uploadFile = true ;
            type = Post.Type.POST ;
        }

        String keyslist = "";
        @Override
        protected String doInBackground(String... params) {

            // Each String value in json is replaced in place with StringFormatter's conversion
            // before sending, and other value types are left as they are. The field holds the
            // object the caller passed, so the caller sees the converted values too.
            if (json!=null){
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String key = it.next();
                    try {
                        if (json.get(key).getClass().equals(String.class)) {
                            String input = json.getString(key);
                            String formatted = StringFormatter.convertStringToUTF8(input);
                            json.put(key , formatted);
                            Log.e("formatted",input + " => " + formatted );
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            if(usedelay){
                try {
                    // An interrupt only cuts the wait short; the request still goes ahead.
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            try {
                int responseCode ;
                // The target depends on directJson: url for raw JSON and GET requests,
                // urlValidation for form and multipart bodies.
                HttpURLConnection client = (HttpURLConnection) new URL(directJson ? url : urlValidation).openConnection();
                // A connect or read wait over 20 s throws into the catch below: the result is null
                // and success is false.
                client.setConnectTimeout(20000);
                client.setReadTimeout(20000);
                if (nocache) {
                    client.setDefaultUseCaches(false);
                    client.setUseCaches(false);
                }
                client.addRequestProperty("User-Agent","Mozilla/5.0 (Windows NT 6.1; WOW64; rv:221.0) Gecko/20100101 Firefox/31.0");
                // REFERER is always url, even when the request goes to urlValidation.
                client.addRequestProperty("REFERER",url);
                client.setRequestMethod(type==Type.POST?"POST":"GET");

                // POST needs doOutput set before getOutputStream is called; GET only reads.
                if(type==Type.POST)
                    client.setDoOutput(true);
                else
                    client.setDoInput(true);

                byte[] requestBody = null;
                if(type==Type.POST) {
                    if (directJson){
                        client.setRequestProperty("Content-Type" , "application/json;charset=UTF-8");
                        client.setRequestProperty("Accept", "application/json");
                    }else {
                        if(!uploadFile){
                            // The form body is encoded before the headers so that its exact byte
                            // length can go in Content-Length. For example {"a":"x y"} encodes to
                            // a=x+y, which is 5 bytes.
                            requestBody = getDataString(json).getBytes(Charset.forName("UTF-8")) ;
                            int requestLength = requestBody.length ;
                            client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded") ;
                            client.setRequestProperty("charset", "utf-8");
                            client.setRequestProperty("Content-Length", Integer.toString(requestLength));
                            client.setUseCaches(false);
                        }else{
                            // No Content-Length is set for multipart; the body is streamed part by
                            // part below.
                            client.setRequestProperty("Connection", "Keep-Alive");
                            client.setRequestProperty("Cache-Control", "no-cache");
                            client.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                            client.setRequestProperty("charset", "utf-8");
                        }
                    }

                    if (!uploadFile) {
                        DataOutputStream wr = new DataOutputStream(client.getOutputStream());
                        // writeBytes writes the low eight bits of each char, while the form path
                        // writes the UTF-8 bytes encoded above.
                        if (this.directJson)
                            wr.writeBytes(json.toString());
                        else
                            wr.write(requestBody);
                        wr.flush();
                        wr.close();
                    }else {
                        DataOutputStream outputStream = new DataOutputStream(client.getOutputStream()) ;
                        // Files are written before the plain fields. A null json makes json.keys()
                        // throw, and the outer catch turns that into a failure.
                        if(files!=null && files.length>0){
                            for (int i = 0; i < files.length; i++) {
                                WriteJsonFileToStream(outputStream , files[i]);
                            }
                        }
                        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                            String key = it.next();
                            // Values go through toString, so a nested object is sent as its JSON
                            // text.
                            WriteJsonDataToStream(outputStream,key,json.get(key).toString());
                        }
                        // The closing delimiter carries two extra hyphens and ends the multipart
                        // body.
                        outputStream.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
                        outputStream.flush();
                        outputStream.close();
                    }
                }else{
                    if (!load_full_html) {
                        client.setRequestProperty("Content-Type" , "application/json;charset=UTF-8");
                        client.setRequestProperty("Accept", "application/json");
                    }
                }
                // getResponseCode sends the request if needed and blocks until the status line
                // arrives.
                responseCode = client.getResponseCode();

                String out = "";
                String response = "";
                // On 2xx, readLine drops line terminators and each line gets a "\n" back, so a
                // body "{}" is stored as "{}\n"; out and response hold the same text here.
                if (200 <= responseCode && client.getResponseCode() <= 299) {
                    success = true ;
                    BufferedReader inputStream = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    String line = "";
                    while((line = inputStream.readLine()) != null ){
                        out += line + "\n";
                        response += line + "\n" ;
                    }
                    response_html = response ;
                    if(get_meta) meta = parse_html_meta(response) ;
                }  else {
                    if (400 <= client.getResponseCode() && client.getResponseCode() <= 499) {
                        //Client error
                        this.responseCode = 400 ;
                    }
                    if (500 <= client.getResponseCode() && client.getResponseCode() <= 599) {
                        //Server error
                        this.responseCode = 500 ;
                    }

                    success = false ;
                    // out starts with a status line: a 404 "Not Found" gives "error: Not Found
                    // 404\n" plus any error body, and exception becomes "Not Found 404".
                    out = "error" + ": " + client.getResponseMessage() + " " + client.getResponseCode() + "\n";
                    // A response without an error body, such as an empty 404, gives no stream.
                    if (client.getErrorStream() != null) {
                        BufferedReader errorResponse = new BufferedReader(new InputStreamReader(client.getErrorStream()));
                        String line = "";
                        while ((line = errorResponse.readLine()) != null) {
                            out += line + "\n";
                            response += line + "\n" ;
                        }
                    }
                    exception = client.getResponseMessage() + " " + client.getResponseCode() ;
                }

                Log.e("network", url + ": " + response);
                client.disconnect();

                this.response_string = response;
                // A body that is not a JSON object, such as HTML or an empty error body, leaves
                // response null, so onSuccess can receive null even after a 2xx status.
                try {
                    this.response = new JSONObject(this.response_string) ;
                }catch (JSONException jsone){
                    Log.e("Network_error", jsone.getMessage());
                }
                // This text reaches onTaskEnd through onPostExecute.
                return out ;
            } catch (Exception e ) {
                // A failure after a 2xx status, such as a body read that times out, is a failure too.
                success = false ;
                // The message and the full stack trace both go to onFailed; responseCode keeps its
                // earlier value.
                exception = e.getMessage() +"\n"+ Tools.stacktraceAsString(e) ;
                e.printStackTrace();
            }
            // Reached only after an exception, so onTaskEnd receives null.
            return null;
        }
        /**
         * Writes one file part: boundary line, Content-Disposition with the field name and file
         * name, a blank line, the raw bytes and a CRLF. The part has no Content-Type, and an
         * IOException is printed while the later parts are still written.
         */
        void WriteJsonFileToStream(DataOutputStream outputStream ,PostFile file){
            try {
                outputStream.writeBytes(twoHyphens + boundary + crlf);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + file.name + "\";filename=\"" + file.filename + "\"" + crlf );
                outputStream.writeBytes(crlf);
                outputStream.write( file.filebytes);
                outputStream.writeBytes(crlf);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        /**
         * Writes one text field part in the same layout as a file part, without a filename.
         */
        void WriteJsonDataToStream(DataOutputStream outputStream ,String name,String data){
            try {
                outputStream.writeBytes(twoHyphens + boundary + crlf);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + crlf);
                outputStream.writeBytes(crlf);
                outputStream.writeBytes(data);
                outputStream.writeBytes(crlf);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        /**
         * Sends a GET to theUrl (getHeaderFields connects) and scans every Set-Cookie header for a
         * cookie named csrftoken, returning its value or null when none matches. The other cookie
         * attributes are parsed only to be printed.
         */
        String getToken(String theUrl) throws IOException {

            URL authenticateURL = new URL(theUrl);
            HttpURLConnection connection = (HttpURLConnection) authenticateURL.openConnection();
            connection.setReadTimeout(5000);
            connection.addRequestProperty("User-Agent","Mozilla/5.0 (Windows NT 6.1; WOW64; rv:221.0) Gecko/20100101 Firefox/31.0");

            String headerName=null;
            Map<String, List<String>> headerFields = connection.getHeaderFields();

            for (Iterator<String> iterator = headerFields.keySet().iterator(); iterator.hasNext();) {
                headerName = iterator.next();

                if ("Set-Cookie".equalsIgnoreCase(headerName)) {
                    List<String> headerValues = headerFields.get(headerName);
                    for (String headerValue:headerValues) {
                        System.out.println("Cookie Found...");
                        // Example: "csrftoken=abc; Path=/; Secure" splits into three fields, which
                        // sets path to "/" and secure to true, and the method returns "abc".
                        String[] fields = headerValue.split(";\\s*");

                        String cookieValue = fields[0];
                        String expires = null;
                        String path = null;
                        String domain = null;
                        boolean secure = false;

                        for (int j = 1; j < fields.length; j++) {
                            if ("secure".equalsIgnoreCase(fields[j])) { secure = true; }
                            else if (fields[j].indexOf('=') > 0) {
                                String[] f = fields[j].split("=");
                                if ("expires".equalsIgnoreCase(f[0]))      expires = f[1];
                                else if ("domain".equalsIgnoreCase(f[0]))  domain  = f[1];
                                else if ("path".equalsIgnoreCase(f[0]))    path    = f[1];
                            }
                        }

                        System.out.println("cookieValue:" + cookieValue);
                        System.out.println("expires:" + expires);
                        System.out.println("path:" + path);
                        System.out.println("domain:" + domain);
                        System.out.println("secure:" + secure);
                        System.out.println("*****************************************");
                        if(cookieValue.split("=")[0].equals("csrftoken")) {
                            System.out.println("found csrftoken");
                            connection.disconnect();
                            return cookieValue.split("=")[1];
                        }
                    }
                }
            }
            connection.disconnect();
            return null ;
        }
        /**
         * Joins every key and value as URL-encoded key=value pairs separated by "&", in the order
         * json.keys() yields them. An empty object gives an empty string.
         */
        public static String getDataString(JSONObject jsonparams ) throws UnsupportedEncodingException, JSONException {
            StringBuilder result = new StringBuilder();
            boolean first = true;
            for (Iterator<String> iter = jsonparams.keys(); iter.hasNext();) {
                String key = iter.next();
                Object value = jsonparams.get(key);
                if (first) first = false;
                else result.append("&");
                result.append(URLEncoder.encode(key, "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(value.toString(), "UTF-8"));
            }
            return result.toString();
        }
        /**
         * Checks every meta tag against itemprop, property and name, and a later matching tag
         * overwrites an earlier one. Example: og:image with content a.png and a name="description"
         * tag with content d give "a.png,,d"; title comes from any attribute value containing
         * "name" or "title".
         */
        String parse_html_meta(String html){
            Elements meta_tags = Jsoup.parse(html).getElementsByTag("meta");
            String[] properties = new String[]{"itemprop","property","name"} ;
            String title = "";
            String image = "";
            String des = "" ;
            for (Element tag : meta_tags) {
                for (int i = 0 ; i < properties.length ; i ++){
                    if (tag.hasAttr(properties[i])) {
                        String content = tag.attr("content") ;
                        String property = tag.attr(properties[i]) ;
                        if (property.contains("image")) image = content ;
                        if (property.contains("name")) title = content ;
                        if (property.contains("title")) title = content ;
                        if (property.contains("description")) des = content ;
                    }
                }
            }
            return image + "," + title+","+des;
        }
        /**
         * Stays null unless get_meta is set and the status was 2xx.
         */
        String meta ;
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            listener.onTaskEnd(result);
            if(success){
                listener.onSuccess(response);
                listener.onSuccess_String(response_string);
                listener.onSuccess_html(response_html,meta);
            }else{
                listener.onFailed(exception);
                listener.onFailed_ResponseCode(exception,responseCode);
            }
        }
    }

    /**
     * The first constructor keeps the JSON POST setup but switches to GET, so url is requested
     * without writing json, although its string values are still converted. The second keeps POST
     * and so acts as the form-encoded Post.
     */
    public static class PostasGet extends Post{

        public PostasGet(JSONObject json,String url ,onTaskEnd listener) {
            super(json,url,listener);
            type = Type.GET ;
            postasget = true ;
        }

        public PostasGet(JSONObject json,String url ,String urlValidation ,onTaskEnd listener) {
            super(json,url,urlValidation,listener);
            type = Type.POST ;
            postasget = true ;
        }
    }
    /**
     * Plain GET of url with JSON Accept headers unless load_full_html is set.
     */
    public static class Get extends Post {
        public Get(String url ,onTaskEnd listener) {
            super(url,listener);
            type = Type.GET ;
        }
    }
    /**
     * Multipart upload; the first constructor sends to url and the second to urlValidation.
     */
    public static class PostWithFiles extends Post {
        public PostWithFiles(PostFile[] filesBytes, JSONObject json, String url, onTaskEnd listener) {
            super(filesBytes, json, url ,listener);
        }
        public PostWithFiles(PostFile[] filesBytes, JSONObject json, String url, String urlValidation, onTaskEnd listener) {
            super(filesBytes, json, url, urlValidation, listener);
        }
    }
}
