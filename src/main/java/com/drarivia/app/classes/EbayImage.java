package com.drarivia.app.classes;

import lombok.Data;

/**
 * One entry of the image service's answer, [{"src": url}].
 */
@Data
public class EbayImage {
    private String src;
}
