/*
 * Reads the files list of an upload-progress reply into a name array and a summed size in bytes.
 * parse never throws: JSON errors are logged and the names fall back to an empty array.
 */
package de.evrono.appjobber.api;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckUploadProgressResponse implements GenericResponse
{

    private int status;
    private String message;
    private String[] filenames;
    public long uploadedBytes;

    public static GenericResponse parse(JSONObject json, int status, String message)
    {
        CheckUploadProgressResponse result = new CheckUploadProgressResponse();

        result.status = status;
        result.message = message;

        // uploadedBytes sums the size of every listed file, e.g. sizes 1000 and 2500 give 3500.
        result.uploadedBytes = 0;
        if (json.has("files"))
        {
            try
            {
                JSONArray array = json.getJSONArray("files");

                String[] filenames = new String[array.length()];
                for (int i = 0; i < array.length(); ++i)
                {
                    filenames[i] = array.getJSONObject(i).getString("name");
                    result.uploadedBytes += array.getJSONObject(i).getLong("size");
                }
                // Names are assigned only after the whole loop succeeds; if an entry lacks name or
                // size the array is dropped, while uploadedBytes keeps the sizes summed before the
                // failing entry.
                result.filenames = filenames;
            }
            catch (JSONException e)
            {
                Log.e("bla", "error computing file size", e);
            }
        }
        // Ensures getFilenames never returns null, also when files is absent.
        if (result.filenames == null)
        {
            result.filenames = new String[0];
        }

        return result;
    }

    public String[] getFilenames(){
        return filenames;
    }

    @Override
    public int getStatus()
    {
        return status;
    }

    @Override
    public String getMessage()
    {
        return message;
    }

}
