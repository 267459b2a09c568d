/*
 * Holds a Post task and its Get subclass that share the listener shape of Network but do no
 * network I/O: doInBackground only sleeps in 100 ms steps until its thread is interrupted. Nothing
 * sets success, so onPostExecute, when it runs, calls onTaskEnd and then onFailed, both with null.
 */
package com.velbetra.adoptini;

import android.os.AsyncTask;

import org.json.JSONObject;

public class NetworkWebsocket {
    /**
     * Separate from Network.host; Network.debug does not change it.
     */
    public static String host = "https://www.jobboard.example" ;
    public interface onTaskEnd {
        public void onSuccess(JSONObject result);
        public void onFailed(String e);
        public void onTaskEnd(String r);
    }

    public static class Post extends AsyncTask<String , Void, String> {
        public enum Type{GET,POST};
        boolean success ;
        String exception;
        JSONObject json ;
        Post.Type type;
        boolean postasget = false ;
        String urlValidation ;
        private boolean directJson = true ;
        String url ;
        public boolean usedelay = false ;
        public int delay = 0 ;
        private onTaskEnd listener  ;
        JSONObject response = null;
        private Post(String url ,onTaskEnd listener) {
            this.url = url;
            this.listener = listener ;
            this.type = Post.Type.GET ;
        }

        @Override
        protected String doInBackground(String... params) {
            // Returning null on an interrupt is the only way out of this loop; cancel(true) on the
            // task interrupts this thread.
            while (true) {
                try  {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            listener.onTaskEnd(result);
            if(success){
                listener.onSuccess(response);
            }else{
                listener.onFailed(exception);
            }
        }
    }

    public static class Get extends Post {
        public Get(String url ,onTaskEnd listener) {
            super(url,listener);
            type = Type.GET ;
        }
    }
}
