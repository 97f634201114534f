/*
 * The server's /ocr reply: {"latex": preferred formula} with optional "candidates" (a list of
 * {"latex"}) and "requireChoice" (whether the user must pick or confirm one). Every formula goes
 * through NativeOcrClient.formula; the preferred formula always stands first among the candidates.
 */
package se.pelridex.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeOcrResult {
    static final class Candidate {
        final String latex;

        Candidate(String latex) {
            this.latex = latex;
        }
    }

    final String latex;
    final List<Candidate> candidates;
    final boolean requireChoice;

    private NativeOcrResult(String latex, List<Candidate> candidates, boolean requireChoice) {
        this.latex = latex;
        this.candidates = Collections.unmodifiableList(candidates);
        this.requireChoice = requireChoice;
    }

    static NativeOcrResult from(JSONObject reply) throws Exception {
        String latex = NativeOcrClient.formula(reply);
        Object choice = reply.opt("requireChoice");
        if (choice != null && !(choice instanceof Boolean)) throw new IllegalArgumentException("OCR choice");
        List<Candidate> candidates = new ArrayList<>();
        candidates.add(new Candidate(latex));
        if (reply.has("candidates")) {
            JSONArray list = reply.getJSONArray("candidates");
            for (int index = 0; index < list.length(); index++) {
                String candidate = NativeOcrClient.formula(list.getJSONObject(index));
                if (!candidate.equals(latex)) candidates.add(new Candidate(candidate));
            }
            if (candidates.size() > 8) throw new IllegalArgumentException("OCR candidates");
        }
        return new NativeOcrResult(latex, candidates, Boolean.TRUE.equals(choice));
    }
}
