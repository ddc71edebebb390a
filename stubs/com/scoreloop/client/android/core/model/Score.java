// Stand-in for the Scoreloop client's score model: a plain holder of result, level, mode and context.
package com.scoreloop.client.android.core.model;

import java.util.Map;

public class Score {
    private Double result;
    private Integer level;
    private Integer mode;
    private final Map<String, Object> context;

    public Score(Double result, Map<String, Object> context) {
        this.result = result;
        this.context = context;
    }

    public Double getResult() { return result; }
    public void setResult(Double result) { this.result = result; }
    public void setLevel(Integer level) { this.level = level; }
    public Integer getMode() { return mode; }
    public void setMode(Integer mode) { this.mode = mode; }
}
