/*
 * Models one question step of a task: the question text, an optional picture, a list of selectable
 * options and an optional free-text answer with length limits and an input restraint.
 * parseJSONTypeSpecific loads the definition, and parseResponse or parseSubReport restore an
 * earlier submission. The UI reads the state through getExtras and writes it back through
 * setAnswer, setSpecialAnswer and setAnswers. Chosen option ids live in answer, while singleAnswer
 * holds either free text or, in single-select mode, one option id, with isFreeText telling which.
 * getSubReport writes that state in the layout parseSubReport reads back, and the display and
 * rules getters derive views from the same fields.
 */
package de.evrono.appjobber.model;

import android.content.Context;
import android.os.Bundle;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionSubTask extends AbstractSubTask {

    @Override
    public String getType() {
        return TYPE_NAME;
    }

    public String getRestraint() {
        return restraint;
    }

    public boolean allowFreeText() {
        return allowFreeText;
    }

    public boolean isFreeTextFirst() {
        return freeTextFirst;
    }

    /**
     * Selectable option whose JSON form is an object with "text" and "id" keys; the JSON
     * constructor throws JSONException if either key is missing, and toJSON writes the same two
     * keys back.
     */
    public static class Option implements Serializable {
        private static final long serialVersionUID = 4976732606661430459L;

        public Option(JSONObject jo) throws JSONException {
            this.text = jo.getString("text");
            this.id = jo.getString("id");
        }

        public JSONObject toJSON() throws JSONException {
            JSONObject jo = new JSONObject();
            jo.put("text", text);
            jo.put("id", id);
            return jo;
        }

        public Option(String text, String id) {
            this.id = id;
            this.text = text;
        }

        public String id;
        public String text;

        /**
         * The string form is the visible text, not the id.
         */
        @Override
        public String toString() {
            return text;
        }

        /**
         * Two options match only if both id and text match; the Arrays.equals call in the outer
         * equals relies on this.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof Option) {
                Option os = (Option) o;
                return id.equals(os.id) && text.equals(os.text);
            }
            return false;
        }
    }

    public static final String TYPE_NAME = "question";
    public static final String CODE_KNOWN_MODE = "known_mode";

    public static final String RESTRAINT_MAIL = "mail";
    public static final String RESTRAINT_INT = "int";
    public static final String RESTRAINT_FLOAT = "float";
    public static final String RESTRAINT_NONE = "none";

    private boolean allowFreeText;
    private String picurl = null;
    private String question;
    /**
     * Options in definition order; null when the definition had no options, which getExtras and
     * getOptionsCount treat as the free-text-only case.
     */
    private Option[] answers;
    private boolean multiSelect = false;
    /**
     * Lookup from option id to option, filled alongside answers; used to tell option ids from free
     * text and to map ids to display text.
     */
    private final Hashtable<String, Option> optionsbyid = new Hashtable<>();
    private String freeTextPrompt = null;
    private int freeTextMin = 0;
    /**
     * Integer.MAX_VALUE means no upper limit; a configured 0 is turned into this value at the end
     * of parseJSONTypeSpecific.
     */
    private int freeTextMax = Integer.MAX_VALUE;
    private boolean freeTextFirst = false;
    private boolean isFreeText = false;
    /**
     * Free text, or in single-select mode the chosen option id; isFreeText says which.
     */
    private String singleAnswer = null;
    /**
     * Ids of the chosen options in multi-select mode; null until something is chosen or restored.
     */
    private String[] answer = null;
    private String code = null;
    private String restraint;

    @Override
    public boolean isCompletedWithoutOptional() {
        // In multi-select mode any chosen option suffices; otherwise free text must be present
        // with its length within freeTextMin..freeTextMax, so with min 3 a lone free text "ab"
        // does not count. In single-select mode any non-empty singleAnswer counts, whether option
        // id or free text.
        if(multiSelect) {
            return (!(answer == null || answer.length == 0)) || (isFreeText && singleAnswer != null && !(singleAnswer.length() > freeTextMax || singleAnswer.length() < freeTextMin));
        }
        return singleAnswer != null && singleAnswer.length() != 0;
    }



    public boolean isFreeText() {
        return isFreeText;
    }

    public int getFreetextMaxLength() {
        return freeTextMax;
    }

    public int getFreetextMinLength() {
        return freeTextMin;
    }

    public int getOptionsCount() {
        if(answers == null) {
            return 0;
        }
        return answers.length;
    }

    /**
     * pos must be below getOptionsCount(); with no options answers is null and any call throws.
     */
    public Option getOptionAt(int pos) {
        return answers[pos];
    }

    public Bundle getExtras() {
        // Without options only the question and free-text keys are set, with answer_disp holding
        // the raw free text. With options it adds parallel ids and answers arrays (same index,
        // same option), the current selection, the display string, and the selected flags only in
        // multi-select mode.
        Bundle b = new Bundle();
        if(answers == null) {
            b.putString("question", this.question);
            if(picurl != null) {
                b.putString("picture_url", picurl);
            }

            b.putString("answer_disp", singleAnswer);

            if(freeTextPrompt != null) {
                b.putString("freeTextPrompt", freeTextPrompt);
            }
            b.putInt("freeTextMax", freeTextMax);
            b.putInt("freeTextMin", freeTextMin);
            // Every key here is set before the id, so id is present in both branches.
            b.putBoolean("allowFreeText", true); // without options only free text is possible
            b.putString("freetextrestraint", restraint);
        } else {
            String[] answerTexts = new String[answers.length];
            for (int i = 0; i < answerTexts.length; i++) {
                answerTexts[i] = answers[i].text;
            }
            String[] answerIds = new String[answers.length];
            for (int i = 0; i < answerIds.length; i++) {
                answerIds[i] = answers[i].id;
            }
            b.putStringArray("ids", answerIds);
            b.putStringArray("answers", answerTexts);
            b.putString("question", this.question);
            if(picurl != null) {
                b.putString("picture_url", picurl);
            }
            b.putString("singleAnswer", singleAnswer);
            b.putStringArray("answer", answer);
            b.putString("answer_disp", getSingleAnswerDisplay());
            b.putBoolean("allowFreeText", allowFreeText);
            b.putBoolean("multiSelect", multiSelect);
            b.putInt("freeTextMax", freeTextMax);
            b.putInt("freeTextMin", freeTextMin);
            b.putString("freetextrestraint", restraint);
            if (multiSelect) {
                b.putBooleanArray("selected", getselectedBoolArray());
            }
            if (freeTextPrompt != null) {
                b.putString("freeTextPrompt", freeTextPrompt);
            }
            b.putBoolean("freeTextFirst", freeTextFirst);
        }
        b.putInt("id", id);
        return b;
    }

    private boolean[] getselectedBoolArray() {
        // Builds one flag per option plus a leading or trailing slot for free text when it is
        // allowed. Example: three options with free text shown first gives length 4, options at
        // indexes 1 to 3 and the free-text flag at 0; shown last, options sit at 0 to 2 and the
        // flag at 3.
        String[] answer = this.answer != null ? this.answer : new String[0]; // none chosen yet
        int l = answers.length + (allowFreeText ? 1 : 0);
        boolean[] selected = new boolean[l];
        int freeTextPlusOne = 0;
        if (allowFreeText && freeTextFirst) {
            freeTextPlusOne = 1;
        }
        for (int i = 0; i < answers.length; i++) {
            selected[i + freeTextPlusOne] = false;
            for (String anAnswer : answer) {
                if (answers[i].id.equals(anAnswer)) {
                    selected[i + freeTextPlusOne] = true;
                    break;
                }
            }
        }
        if (allowFreeText) {
            selected[!freeTextFirst ? l - 1 : 0] = isFreeText;
        }
        return selected;
    }

    private static final long serialVersionUID = -4873954605418309789L;

    /**
     * Records a free-text or single-choice answer and marks the task updated. In multi-select mode
     * any non-null value is taken as free text and is dropped, clearing the flag, when its length
     * is outside the limits: min 3 with "ab" leaves singleAnswer null. In single-select mode the
     * value is stored as given and counts as free text only when it is not a known option id.
     */
    public void setAnswer(String answer) {
        setUpdated();
        if (multiSelect) {
            if (answer == null) {
                singleAnswer = null;
                isFreeText = false;
            } else if(answer.length() < freeTextMin || answer.length() > freeTextMax) {
                singleAnswer = null;
                isFreeText = false;
            } else {
                singleAnswer = answer;
                isFreeText = true;
            }
        } else {
            if (answer != null) {
                singleAnswer = answer;
                isFreeText = !optionsbyid.containsKey((answer));
            } else {
                singleAnswer = null;
                isFreeText = false;
            }
        }
    }

    public void setSpecialAnswer(String answer) {
        // Only known option ids are forwarded, so free text or unknown ids passed here are ignored
        // and the previous answer stays.
        if(answer != null && optionsbyid.containsKey(answer)) {
            setAnswer(answer);
        }

    }

    /**
     * Replaces the whole option selection with the ids at the true positions. Index i means
     * answers[i], so selected must not carry the free-text slot that getselectedBoolArray adds,
     * and a true entry past the last option throws. singleAnswer and isFreeText are left
     * unchanged.
     */
    public void setAnswers(boolean[] selected) {
        setUpdated();
        int count = 0;
        // The first pass counts selections so answer can be sized exactly before the second pass
        // fills it.
        for (boolean sel : selected) {
            if (sel) {
                count++;
            }
        }
        answer = new String[count];
        int j = 0;
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                answer[j++] = answers[i].id;
            }
        }
    }

    public String[] getAnswer() {
        return answer;
    }

    /**
     * May be NULL
     *
     * @return the visible answer
     */
    public String getSingleAnswerDisplay() {
        // Free text is returned as entered; an option id is mapped to its text, giving null when
        // the id is not among the options.
        String result = singleAnswer;
        if (result != null && !isFreeText()) {
            Option option = optionsbyid.get(singleAnswer);
            result = option != null ? option.text : null;
        }

        return result;
    }


    /**
     * Flattens the answer for rule evaluation: a set singleAnswer comes first, replaced by the
     * marker "freetext" when it is free text, followed by any chosen ids. Example: free text
     * "blue" with answer {a, b} gives [freetext, a, b]. With only answer set, the list is a
     * fixed-size view backed by that array; with nothing set, an empty Vector.
     */
    public List<String> getAnswerForRules() {
        String[] result;
        if (singleAnswer != null) {
            String[] answers = this.answer;
            result = new String[(answers == null ? 1 : answers.length + 1)];
            result[0] = isFreeText() ? "freetext" : singleAnswer;
            if (answers != null) {
                System.arraycopy(answers, 0, result, 1, answers.length);
            }
        } else if (answer != null) {
            result = answer;
        } else {
            result = null;
        }
        if (result == null) {
            return new Vector<>();
        } else {
            return Arrays.asList(result);
        }
    }

    /**
     * May be NULL
     *
     * @param nonSelectedText String to return when nothing is selected
     * @return the visible answer
     */
    public String getAnswerDisplay(String nonSelectedText) {
        StringBuilder result = null;


        // Multi-select text joins option texts with ", " in selection order, using the raw id when
        // no option matches, and puts free text before or after them per freeTextFirst. Example:
        // Red and Blue chosen plus free text "teal" gives "teal, Red, Blue" when free text comes
        // first, else "Red, Blue, teal".
        if (multiSelect) {
            String[] answer = this.answer != null ? this.answer : new String[0]; // none chosen yet
            if (answer != null && answer.length != 0 || (allowFreeText && isFreeText)) {
                result = new StringBuilder();
                for (int i = 0; i < answer.length; i++) {
                    Option option = optionsbyid.get(answer[i]);
                    result.append(option != null ? option.text : answer[i]);
                    if (i < (answer.length - 1)) {
                        result.append(", ");
                    }
                }
                if (allowFreeText && isFreeText) {
                    if (freeTextFirst) {
                        result = new StringBuilder(singleAnswer + ((answer.length > 0) ? (", " + result) : ""));
                    } else {
                        if (answer.length > 0) {
                            result.append(", ");
                        }
                        result.append(singleAnswer);
                    }
                }
            }
        } else {
            // Single select shows the option text for a known id and the raw value otherwise, so
            // free text appears as entered.
            if (singleAnswer != null) {
                Option option = optionsbyid.get(singleAnswer);
                if (option != null) {
                    result = new StringBuilder(option.text);
                } else {
                    result = new StringBuilder(singleAnswer);
                }
            }
        }

        // result stays null only when nothing is selected, and then the caller's fallback text is
        // returned.
        return result != null ? result.toString() : nonSelectedText;
    }

    @Override
    public void parseResponse(JSONObject jo) throws JSONException {
        // Objects whose id differs from this task's id are ignored, and a missing id reads as 0. A
        // missing answer array throws JSONException.
        if (jo.optInt("id", 0) == id) {
            JSONArray option = jo.optJSONArray("options");
            JSONArray answers = jo.getJSONArray("answer");
            if(option != null && option.length() > 0) {
                this.answers = new Option[option.length()];
                for(int i = 0; i < option.length(); i++) {
                    JSONObject now = option.getJSONObject(i);
                    // Response options carry their id under "code"; copying it to "id" in the
                    // caller's object lets the Option constructor read it.
                    now.put("id", now.get("code"));
                    this.answers[i] = new Option(now);
                    this.optionsbyid.put(this.answers[i].id, this.answers[i]);
                }
                // Any options in a response switch the task to multi-select, whatever the
                // definition said.
                multiSelect = true;
                Vector<String> ans = new Vector<>();
                for(int i=0; i<answers.length();i++) {
                    // Answer entries that are not option codes are dropped, so free text mixed
                    // into the array is not restored here.
                    if(this.optionsbyid.containsKey(answers.optString(i,""))) {
                        ans.add(answers.optString(i,""));
                    }
                }
                this.answer = ans.toArray(new String[0]);
            } else { // free text
                isFreeText = true;
                if (answers.length() == 0) {
                    singleAnswer = null;
                } else {
                    // Without options only the last answer entry is kept, as the free text.
                    singleAnswer = answers.optString(answers.length()-1);
                }
            }
        }
    }

    @Override
    public JSONObject getSubReport() throws JSONException {
        JSONObject response = new JSONObject();
        response.put("id", id);
        response.put("type", TYPE_NAME);
        response.put("free_text", isFreeText ? 1 : 0);
        if (multiSelect) {
            JSONArray ansrr = new JSONArray();
            if (answer != null) {
                for (String anAnswer : answer) {
                    ansrr.put(anAnswer);
                }
            }
            if(singleAnswer != null) {
                ansrr.put(singleAnswer);
            }
            response.put("answer", ansrr);
        } else {
            if(singleAnswer != null) {
                response.put("answer", singleAnswer);
            }
        }
        return response;
    }

    @Override
    public void parseSubReport(JSONObject report) throws JSONException {
        // multiSelect must already be set from the definition, because it decides whether answer
        // is read as an array or as a string.
        if (report.getInt("id") == id) {
            if(report.has("free_text")) {
                isFreeText = report.getInt("free_text") != 0;
            }
            if (report.has("answer")) {
                if (multiSelect) {
                    JSONArray ansr = report.getJSONArray("answer");
                    // When free_text is set, the last array element is the free text, so the ids
                    // take one slot fewer, and Math.max keeps the size from going negative.
                    // Example: ["a","b","hi"] with free_text 1 gives answer {a, b} and
                    // singleAnswer "hi".
                    answer = new String[Math.max(ansr.length()-(isFreeText? 1 : 0), 0)];
                    for (int i = 0; i < answer.length; i++) {
                        answer[i] = ansr.getString(i);
                    }
                    if (isFreeText) {
                        singleAnswer = ansr.getString(ansr.length() - 1);
                    }
                } else {
                    singleAnswer = report.getString("answer");
                }
            }
        }
    }

    @Override
    public void parseJSONTypeSpecific(JSONObject ro) throws JSONException {
        // Each key is optional and leaves the field's default when absent, except restraint, which
        // falls back to RESTRAINT_NONE.
        if (ro.has("options")) {
            JSONArray option = ro.getJSONArray("options");
            answers = new Option[option.length()];
            for (int i = 0; i < option.length(); i++) {
                answers[i] = new Option(option.getJSONObject(i));
                optionsbyid.put(answers[i].id, answers[i]);
            }
        }
        if (ro.has("code")) {
            code = ro.getString("code");
        }
        if (ro.has("text")) {
            question = ro.getString("text");
        }
        if (ro.has("picture_url")) {
            picurl = ro.getString("picture_url");
        }
        if (ro.has("allow_free_text")) {
            this.allowFreeText = ro.getInt("allow_free_text") == 1;
        }
        if (ro.has("multiselect")) {
            this.multiSelect = ro.getInt("multiselect") == 1;
        }
        if (ro.has("free_text_prompt")) {
            this.freeTextPrompt = ro.getString("free_text_prompt");
        }
        if (ro.has("free_text_first")) {
            this.freeTextFirst = ro.getInt("free_text_first") == 1;
        }
        if (ro.has("free_text_min_length")) {
            freeTextMin = ro.optInt("free_text_min_length", 0);
        }
        if (ro.has("free_text_max_length")) {
            freeTextMax = ro.optInt("free_text_max_length", Integer.MAX_VALUE);
        }
        if (ro.has("free_text_restraint")) {
            restraint = ro.optString("free_text_restraint", RESTRAINT_NONE);
        } else {
            restraint = RESTRAINT_NONE;
        }
        // A maximum of 0 is taken as unlimited, so free text is never rejected for being too long.
        if(freeTextMax == 0) {
            freeTextMax = Integer.MAX_VALUE;
        }
    }

    @Override
    public String checkPhoneCapabilities(Context context) {
        // Returns null for every Context; this sub-task reads nothing from it.
        return null;
    }

    public boolean isOptional() {
        return optional;
    }

    public String getQuestion() {
        return question;
    }

    public String getFreeTextPrompt() {
        return freeTextPrompt;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public String getCode() {
        return code;
    }

    public String getPictureUrl() {
        return picurl;
    }

    /**
     * Null equals only null; otherwise String.equals decides.
     */
    private boolean compareStringNullSafe(String a, String b) {
        if(a == null) {
            return b == null;
        }
        return a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        // Compares definition and answer state, including the updated flag and both option
        // collections; code and restraint are not part of the comparison.
        if (o instanceof QuestionSubTask) {
            if (this == o) return true;
            QuestionSubTask that = (QuestionSubTask) o;
            boolean pictureEqual = compareStringNullSafe(picurl, that.picurl);
            boolean singleAnswerEqual = compareStringNullSafe(singleAnswer, that.singleAnswer);
            boolean freeTextRqual = compareStringNullSafe(freeTextPrompt, that.freeTextPrompt);
            return id == that.id && allowFreeText == that.allowFreeText && freeTextFirst == that.freeTextFirst && isFreeText == that.isFreeText && multiSelect == that.multiSelect && optional == that.optional && isUpdated() == that.isUpdated() && Arrays.equals(answer, that.answer) && Arrays.equals(answers, that.answers) && freeTextMax == that.freeTextMax && freeTextMin == that.freeTextMin && freeTextRqual && optionsbyid.equals(that.optionsbyid) && pictureEqual && question.equals(that.question) && singleAnswerEqual;

        }
        return false;
    }

    @Override
    public void reset() {
        // Clears every answer field while keeping the definition, and marks the task updated.
        setUpdated();
        this.answer = null;
        this.singleAnswer = null;
        this.isFreeText = false;
    }





}
