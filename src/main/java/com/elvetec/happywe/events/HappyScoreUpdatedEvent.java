package com.elvetec.happywe.events;

import com.elvetec.happywe.backend.models.ApiScore;

/**
 * Event wrapping one ApiScore, fixed at construction and exposed only through getApiScore, which
 * returns the same object rather than a copy.
 */
public class HappyScoreUpdatedEvent {
    private ApiScore apiScore;

    public HappyScoreUpdatedEvent(ApiScore apiScore) {
        this.apiScore = apiScore;
    }

    public ApiScore getApiScore(){
        return apiScore;
    }
}
