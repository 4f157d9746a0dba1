// Stand-in for SumUp's merchant SDK, which no registry here serves.
package com.sumup.checkout.core.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The details of a payment, as its result carries them under "tx-info".
 */
public class TransactionInfo implements Parcelable {
    private final String transactionCode;
    private final String merchantCode;
    private final Double amount;
    private final Double tipAmount;
    private final String currency;
    private final String status;
    private final String paymentType;
    private final String entryMode;
    private final Card card;
    private final Integer installments;

    public TransactionInfo(String transactionCode, String merchantCode, Double amount, Double tipAmount,
            String currency, String status, String paymentType, String entryMode, Card card,
            Integer installments) {
        this.transactionCode = transactionCode;
        this.merchantCode = merchantCode;
        this.amount = amount;
        this.tipAmount = tipAmount;
        this.currency = currency;
        this.status = status;
        this.paymentType = paymentType;
        this.entryMode = entryMode;
        this.card = card;
        this.installments = installments;
    }

    public String getTransactionCode() {
        return transactionCode;
    }

    public String getMerchantCode() {
        return merchantCode;
    }

    public Double getAmount() {
        return amount;
    }

    public Double getTipAmount() {
        return tipAmount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getStatus() {
        return status;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getEntryMode() {
        return entryMode;
    }

    public Card getCard() {
        return card;
    }

    public Integer getInstallments() {
        return installments;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(transactionCode);
        out.writeString(merchantCode);
        out.writeValue(amount);
        out.writeValue(tipAmount);
        out.writeString(currency);
        out.writeString(status);
        out.writeString(paymentType);
        out.writeString(entryMode);
        out.writeString(card != null ? card.getType() : null);
        out.writeString(card != null ? card.getLast4Digits() : null);
        out.writeValue(installments);
    }

    public static final Creator<TransactionInfo> CREATOR = new Creator<TransactionInfo>() {
        @Override
        public TransactionInfo createFromParcel(Parcel in) {
            ClassLoader loader = TransactionInfo.class.getClassLoader();
            String transactionCode = in.readString();
            String merchantCode = in.readString();
            Double amount = (Double) in.readValue(loader);
            Double tipAmount = (Double) in.readValue(loader);
            String currency = in.readString();
            String status = in.readString();
            String paymentType = in.readString();
            String entryMode = in.readString();
            String cardType = in.readString();
            String last4Digits = in.readString();
            Integer installments = (Integer) in.readValue(loader);
            Card card = cardType != null || last4Digits != null ? new Card(cardType, last4Digits) : null;
            return new TransactionInfo(transactionCode, merchantCode, amount, tipAmount, currency,
                status, paymentType, entryMode, card, installments);
        }

        @Override
        public TransactionInfo[] newArray(int size) {
            return new TransactionInfo[size];
        }
    };

    public static class Card {
        private final String type;
        private final String last4Digits;

        public Card(String type, String last4Digits) {
            this.type = type;
            this.last4Digits = last4Digits;
        }

        public String getType() {
            return type;
        }

        public String getLast4Digits() {
            return last4Digits;
        }
    }
}
