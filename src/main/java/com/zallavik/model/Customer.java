/*
 * Builder-made holder of customer contact details, with Lombok getters, setters and equality.
 */
package com.zallavik.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class Customer {
    private String email;
    private String firstName;
    private String lastName;
    private String phone;
    private String reference;
}
