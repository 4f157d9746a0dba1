// Stand-in for SumUp's merchant SDK, which no registry here serves.
package com.sumup.merchant.reader.api;

import java.math.BigDecimal;

public class SumUpPayment {
    /** ISO 4217 codes of the currencies that can be charged. */
    public enum Currency {
        AUD, BGN, BRL, CHF, CLP, COP, CZK, DKK, EUR, GBP, HUF, NOK, PLN, RON, SEK, USD
    }

    final BigDecimal total;
    final Currency currency;
    final String title;
    final String foreignTransactionId;
    final boolean skipSuccessScreen;
    final boolean tipOnCardReader;

    private SumUpPayment(Builder builder) {
        total = builder.total;
        currency = builder.currency;
        title = builder.title;
        foreignTransactionId = builder.foreignTransactionId;
        skipSuccessScreen = builder.skipSuccessScreen;
        tipOnCardReader = builder.tipOnCardReader;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private BigDecimal total;
        private Currency currency;
        private String title;
        private String foreignTransactionId;
        private boolean skipSuccessScreen;
        private boolean tipOnCardReader;

        public Builder total(BigDecimal total) {
            this.total = total;
            return this;
        }

        public Builder currency(Currency currency) {
            this.currency = currency;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder foreignTransactionId(String foreignTransactionId) {
            this.foreignTransactionId = foreignTransactionId;
            return this;
        }

        public Builder skipSuccessScreen() {
            skipSuccessScreen = true;
            return this;
        }

        public Builder tipOnCardReader() {
            tipOnCardReader = true;
            return this;
        }

        public SumUpPayment build() {
            return new SumUpPayment(this);
        }
    }
}
