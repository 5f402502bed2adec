/*
 * Lombok data holder pairing common and advanced options as the payload of a search message. Its
 * only constructor takes both sets of options.
 */
package com.drarivia.app.classes.websocket;

import com.drarivia.app.classes.AdvancedOptions;
import com.drarivia.app.classes.CommonOptions;

import lombok.Data;

@Data
public class WsSearchOptions {
    private CommonOptions commonOptions;
    private AdvancedOptions advancedOptions;

    public WsSearchOptions(CommonOptions commonOptions, AdvancedOptions advancedOptions) {
        this.commonOptions = commonOptions;
        this.advancedOptions = advancedOptions;
    }
}
