package unnamed;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpFetcher {

	/**
	 * The fetch starts as soon as the object is built. The listener is stored first, so the
	 * background result can always reach it.
	 */
	public HttpFetcher(String url, ResultListener listener) {
		this.listener = listener;
		new FetchTask().execute(new String[]{url});
	}
	
	private ResultListener listener;
	
	public interface ResultListener {
		public void onResult(String uri);
	}
	
	/**
	 * Any exception is logged and swallowed, so callers get "" back. A response with no content
	 * stream gives the literal "Did not work!" instead. The client's connections are released
	 * at the end.
	 */
	public static String fetchUrl(String url) {       
       String out = "";
       HttpClient client = new DefaultHttpClient();
       
       try {
           HttpGet request = new HttpGet(url);
           
           HttpResponse response = client.execute(request);
           HttpEntity entity = response.getEntity ();

           InputStream content = entity .getContent ();
           
           if (content != null) out = readStream(content);     	        	
           else out = "Did not work!";
           
       } catch (Exception e) {
           Log.d("InputStream", String.valueOf(e));
       } finally {
           client.getConnectionManager().shutdown();
       }
       
       return out;
	}
	
    /**
     * Lines are joined with no separator, because readLine strips the line breaks. The stream is
     * closed also when reading fails.
     */
    private static String readStream(InputStream is) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        String line = "";
        String allData = "";
        try {
            while ((line = in.readLine()) != null) {
                allData += line;
            }
        } finally {
            is.close();
        }

        return allData;
    }
    
	class FetchTask  extends AsyncTask { 
		 
	   @Override
	   protected Object doInBackground(Object[] params) {
	       return fetchPage(((String[])params));
	   }
	
	   @Override
	   protected void onPostExecute(Object result) {
	       deliverResult((String)result);
	   }
	
	
	   protected String fetchPage(String... urls) {
	       return fetchUrl(urls[0]);
	   }
	   
	   protected void deliverResult(String s) {
	  	   listener.onResult(s);  	  
	   } 	
	}
}
