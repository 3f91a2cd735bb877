/*
 * Records scanned codes for one scan step, either against a fixed target list from the task JSON
 * or as a free list of distinct codes. parseJSONTypeSpecific sets the prompt text, the scan limits
 * and the targets. checkCode handles each scanned value: it stamps a target's scannedTime or
 * appends a ScannedCode. getScanCount reads whichever list is active and feeds both completion
 * against minScans and the CODE_MAX cutoff at maxScans. getSubReport and parseSubReport save and
 * restore progress as JSON keyed by the subtask id, and parseResponse replaces local codes with
 * those in a response.
 */
package de.evrono.appjobber.model;

import android.content.Context;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanSubTask extends AbstractSubTask {

  private static final long serialVersionUID = -8386690841491713174L;

  public final static int REQUEST_SCAN = 13398;
  public static final String TYPE_NAME = "scan";

  private static final String JSON_KEY_MINSCANS = "minscans";
  private static final String JSON_KEY_MAXSCANS = "maxscans";
  private static final String JSON_KEY_CODE = "code";
  private static final String JSON_KEY_CODES = "codes";
  private static final String JSON_KEY_NAME = "name";
  private static final String JSON_KEY_SCANNED = "scanned";
  private static final String JSON_KEY_TEXT = "text";

  /**
   * Result codes of checkCode; CODE_MAX is also returned for a null value, not only when the limit
   * is reached.
   */
  public static final int CODE_ACCEPTED = 0;
  public static final int CODE_UNWANTED = 1;
  public static final int CODE_DUPLICATE = 2;
  public static final int CODE_MAX = 3;

  private String text;
  private int minScans;
  /**
   * Integer.MAX_VALUE stands for no upper limit; parsing maps a missing or zero maxscans to it.
   */
  private int maxScans = Integer.MAX_VALUE;

  /**
   * Only one list is in use at a time: codesToScan when it is non-empty (hasTargetList), otherwise
   * scannedCodes.
   */
  private ArrayList<CodeToScan> codesToScan = new ArrayList<CodeToScan>();
  private ArrayList<ScannedCode> scannedCodes = new ArrayList<ScannedCode>();

  @Override
  public void parseJSONTypeSpecific(JSONObject taskJsonPart) throws JSONException {
    // lets parse
    text = taskJsonPart.getString(JSON_KEY_TEXT);

    // Both limits are optional; for example "maxscans": 0 or no key gives Integer.MAX_VALUE, so
    // checkCode never returns CODE_MAX for count alone.
    minScans = taskJsonPart.optInt(JSON_KEY_MINSCANS, 0);
    maxScans = taskJsonPart.optInt(JSON_KEY_MAXSCANS, 0);
    if(maxScans == 0) {
      maxScans = Integer.MAX_VALUE;
    }

    // Without a "codes" array, codesToScan keeps its current contents, empty for a new object, and
    // the step runs in free mode.
    if (taskJsonPart.has(JSON_KEY_CODES)) {
      JSONArray barcodes_values = taskJsonPart.getJSONArray(JSON_KEY_CODES);

      codesToScan = new ArrayList<CodeToScan>();

      for (int codeCount = 0; codeCount < barcodes_values.length(); codeCount++) {
        JSONObject code_values = barcodes_values.getJSONObject(codeCount);
        // "code" is required and getString throws JSONException without it, while a missing name
        // becomes an empty string.
        CodeToScan codeToScan =
            new ScanSubTask.CodeToScan(code_values.getString(JSON_KEY_CODE), code_values.optString(
                JSON_KEY_NAME, ""));
        codesToScan.add(codeToScan);
      }
    }
  }

  @Override
  public boolean isCompletedWithoutOptional() {
    // With the default minScans of 0 this is true even before any scan.
    return this.getScanCount() >= minScans;
  }

  @Override
  public String getType() {
    return TYPE_NAME;
  }

  public int getScanCount(){
    if(this.hasTargetList()){
      // count how many codes are scanned from the targetlist
      int scanCount = 0;
      for(CodeToScan codeToScan : codesToScan){
        // scannedTime starts at -1 and becomes a millisecond timestamp when accepted, so a value
        // above zero marks a scanned target.
        if(codeToScan.scannedTime > 0){
          scanCount++;
        }
      }

      return scanCount;
    } else {
      return scannedCodes.size();
    }
  }

  @Override
  public JSONObject getSubReport() throws JSONException {

    JSONObject subreport = new JSONObject();
    subreport.put("id", id);
    subreport.put("type", TYPE_NAME);
    JSONArray scannedCodeArray = new JSONArray();
    if (this.hasTargetList()) {
      for (CodeToScan codeToScan : codesToScan) {
        JSONObject codeJson = new JSONObject();
        codeJson.put(JSON_KEY_NAME, codeToScan.name);
        codeJson.put(JSON_KEY_CODE, codeToScan.code);
        codeJson.put(JSON_KEY_SCANNED, codeToScan.scannedTime);
        scannedCodeArray.put(codeJson);
      }
    } else {
      for (ScannedCode scannedCode : scannedCodes) {
        JSONObject codeJson = new JSONObject();
        codeJson.put(JSON_KEY_CODE, scannedCode.code);
        codeJson.put(JSON_KEY_SCANNED, scannedCode.scannedTime);
        scannedCodeArray.put(codeJson);
      }
    }
    subreport.put(JSON_KEY_CODES, scannedCodeArray);
    return subreport;
  }

  @Override
  public void parseSubReport(JSONObject subreport) throws JSONException {
    // Subreports without an id or with another subtask's id are ignored, so one array of
    // subreports can be offered to every subtask.
    if (!subreport.has("id")
        || subreport.getInt("id") != this.id) {
      return;
    }
    if (this.hasTargetList()) {
      if (subreport.has(JSON_KEY_CODES)) {
        JSONArray codes = subreport.getJSONArray(JSON_KEY_CODES);
        for (int i = 0; i < codes.length(); i++) {
          JSONObject entry = codes.getJSONObject(i);

          // find the value in the codelist
          for (CodeToScan codeToScan : codesToScan) {
            // Entries whose code is not a target are dropped; if a code appears twice, the later
            // entry's time wins.
            if (codeToScan.code.equals(entry.getString("code"))) {
              codeToScan.scannedTime = entry.getLong("scanned");
            }
          }
        }
      }
    } else {
      // Free mode replaces the list with the report's entries as they are, without removing
      // duplicates.
      scannedCodes = new ArrayList<ScannedCode>();
      if (subreport.has(JSON_KEY_CODES)) {
        JSONArray codes = subreport.getJSONArray(JSON_KEY_CODES);
        for (int i = 0; i < codes.length(); i++) {
          JSONObject entry = codes.getJSONObject(i);
          scannedCodes.add(new ScannedCode(entry.getString("code"), entry.getLong("scanned")));
        }
      }
    }

  }

  @Override
  public void parseResponse(JSONObject response) throws JSONException {
    // Unlike parseSubReport, a missing id here throws JSONException instead of being skipped.
    if (response.getInt("id") != this.id) {
      return;
    }
    // When the array is absent or not an array, local codes stay untouched. Clearing codesToScan
    // makes hasTargetList false, so afterwards counting and reporting use scannedCodes only.
    JSONArray codes = response.optJSONArray(JSON_KEY_CODES);
    if (codes != null) {
      // the response replaces all local codes with the scanned ones
      codesToScan.clear();
      scannedCodes.clear();
      for (int i = 0; i < codes.length(); i++) {
        JSONObject entry = codes.getJSONObject(i);
        String scannedDate = entry.optString("scanned_date", "01.01.1995 00:00");
        // The pattern is day.month.year hour:minute in the default locale; entries without
        // scanned_date use the fixed fallback string above.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        try {
          Date date = dateFormat.parse(scannedDate);
          if (date != null) {
            scannedCodes.add(new ScannedCode(entry.optString(JSON_KEY_CODE, ""), date.getTime()));
          } else {
            scannedCodes.add(new ScannedCode(entry.optString(JSON_KEY_CODE, ""), new Date().getTime()));
          }
        } catch (ParseException e) {
          // unreadable date, use the current time
          scannedCodes.add(new ScannedCode(entry.optString(JSON_KEY_CODE, ""), new Date().getTime()));
        }
      }
    }
  }

  // Checks if the code matches one of the target codes and is not already scanned
  // returns one of the CODE_ constants
  public int checkCode(String codeValue) {

    // The limit is checked before the lookup, so with maxScans 3 and three codes scanned even an
    // unscanned target gets CODE_MAX.
    if(codeValue == null || this.getScanCount() >= this.getMaxScans()){
      return CODE_MAX;
    }

    if(this.hasTargetList()){
      // go through the foreseen codes
      for (CodeToScan codeToScan : codesToScan) {
        // Exact string comparison; the first matching target decides the result.
        if (codeValue.equals(codeToScan.code)) {


          if(codeToScan.scannedTime <= 0) {
            // a not scanned code is now found
            // lets set the date
            codeToScan.scannedTime = System.currentTimeMillis();
            // setUpdated runs only when a scan is recorded; duplicates and unwanted codes change
            // nothing.
            setUpdated();
            return CODE_ACCEPTED;
          } else{
            // an already scanned code is found
            return CODE_DUPLICATE;
          }
        }
      }
      // the wanted code was not found in the list

      return CODE_UNWANTED;
    }else{
      // if there is no predefined list, we need to check the scanned codes, if the one was already found

      for (ScannedCode scannedCode: scannedCodes){
        // Linear search over earlier scans; a repeat returns CODE_DUPLICATE and is not stored
        // again.
        if(codeValue.equals(scannedCode.code)){
          return CODE_DUPLICATE;
        }
      }

      // no duplicate code found, add it.
      scannedCodes.add(new ScannedCode(codeValue, System.currentTimeMillis()));
      setUpdated();
      return CODE_ACCEPTED;
    }

  }

  public String getText() {
    return text;
  }

  public boolean hasTargetList() {
    return (codesToScan != null && codesToScan.size() > 0);
  }

  /**
   * The internal list is returned itself, so callers' changes alter this subtask's state.
   */
  public List<CodeToScan> getCodesToScan() {
    return codesToScan;
  }

  public List<ScannedCode> getScannedCodes() {
    return scannedCodes;
  }

  public int getMinScans() {
    return minScans;
  }

  public int getMaxScans() {
    return maxScans;
  }

  @Override
  public boolean equals(Object other) {
    // Targets are compared as sets through containsAll, so order and repeats don't matter, but
    // CodeToScan.equals includes scannedTime, so scan progress counts; scannedCodes is not
    // compared.
    return other instanceof ScanSubTask
        && this.id == ((ScanSubTask) other).id
        && this.text.equals(((ScanSubTask) other).text)
        && this.minScans == ((ScanSubTask) other).minScans
        && this.maxScans == ((ScanSubTask) other).maxScans
        && ((this.codesToScan != null && ((ScanSubTask) other).codesToScan != null && this.codesToScan
                .containsAll(((ScanSubTask) other).codesToScan) && ((ScanSubTask) other).codesToScan
                .containsAll(this.codesToScan)) || (this.codesToScan == null && ((ScanSubTask) other).codesToScan == null));
  }

  /**
   * Returns the target's name for a known code, which can be an empty string; unknown codes and
   * free mode return the code itself, and null returns null.
   */
  public String getCodeDisplayName(String code) {
    if(code == null) {
      return code;
    }
    if(this.hasTargetList()) {
      for (CodeToScan entry : codesToScan) {
        if (code.equals(entry.code)) {
          return entry.name;
        }
      }
    }
    return code;
  }

  /**
   * Immutable record of one free-mode scan with its time in milliseconds.
   */
  public static class ScannedCode implements Serializable {

    private static final long serialVersionUID = -1614642349630893341L;

    public final String code;
    public final long scannedTime;


    ScannedCode(String code, long scannedTime) {
      this.code = code;
      this.scannedTime = scannedTime;
    }
  }

  /**
   * A target from the task JSON; code and name are fixed, and scannedTime is the only mutable
   * field.
   */
  public static class CodeToScan implements Serializable {

    private static final long serialVersionUID = -4985630020352960349L;

    public final String code;
    public final String name;
    public long scannedTime;


    CodeToScan(String code, String name) {
      this.code = code;
      this.name = name;
      this.scannedTime = -1;
    }

    @Override
    public boolean equals(Object other){
      return other instanceof CodeToScan
              && this.code.equals(((CodeToScan) other).code)
              && this.name.equals(((CodeToScan) other).name)
              && this.scannedTime == ((CodeToScan) other).scannedTime;
    }
  }

  @Override
  public String checkPhoneCapabilities(Context context) {
    return null;
  }
}
