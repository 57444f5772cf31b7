/*
 * Picks the funding account, such as a card tail, a wallet or a bank, out of OCR text from a
 * payment detail screen. It finds a line whose label names the payment method or debit account and
 * classifies the value found there. precise then tells whether a result names a specific account.
 */
package com.talvofen.billmate.automation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PaymentFundingAccount {
    /**
     * Matches a label line and captures what follows an optional full-width or ASCII colon, which
     * may be empty.
     */
    private static final Pattern FIELD = Pattern.compile("^(?:付款方式|支付方式|扣款方式|扣费方式|扣款账户|扣费账户|付款账户|支付账户)[ \\t]*[：:]?[ \\t]*(.*)$");
    /**
     * A bank or card word, then up to 8 non-digit characters, an optional bracket or 尾号, then four
     * digits; the whole match keeps the last four.
     */
    private static final Pattern CARD = Pattern.compile("([\\u4e00-\\u9fa5]{2,10}(?:银行|农商|信用社|储蓄卡|信用卡|借记卡)|(?:建行|工行|农行|中行|招行|交行|邮储|中信|光大|民生|浦发|平安|广发|兴业|华夏)|(?:储蓄卡|信用卡|借记卡|银行卡))[^0-9\\r\\n]{0,8}[（\\(尾号]*([0-9]{4})[）\\)]?");
    static final String[] BANKS = {"建设银行","招商银行","工商银行","农业银行","中国银行","交通银行","邮政储蓄","邮储银行","中信银行","光大银行","民生银行","浦发银行","平安银行","广发银行","兴业银行","华夏银行","北京银行","上海银行","江苏银行","浙商银行","宁波银行"};
    private PaymentFundingAccount(){}

    /**
     * Splits on line breaks and on full-width or ASCII commas and semicolons. It returns the first
     * labeled value that classifies, and an empty string otherwise. A bare 余额 maps to 支付宝余额 only
     * when the channel is ALIPAY.
     */
    static String extract(String ocrText, String channel) {
        String[] lines=(ocrText==null?"":ocrText).split("[\\r\\n，,；;]");
        // When the field label stands alone, its value is taken from the next non-blank line
        for(int i=0;i<lines.length;i++){Matcher m=FIELD.matcher(lines[i].trim()); if(!m.matches())continue; String value=m.group(1).trim(); if(value.isEmpty()){int j;for(j=i+1;j<lines.length&&lines[j].trim().isEmpty();j++); if(j<lines.length)value=lines[j].trim();} if(value.matches("^(?:收款方|收款人|商户|商品|备注|交易单号|交易号|订单号|支付时间|付款时间).*$"))continue; String s=value.split("(?:收款方|收款人|商户名称|交易单号|交易号|订单号)[：:]",2)[0].trim(); Matcher card=CARD.matcher(s); if(card.find())return card.group().trim(); if(s.contains("余额宝"))return "余额宝"; if(s.contains("花呗"))return "花呗"; if(s.contains("零钱通"))return "零钱通"; if(s.equals("零钱")||s.equals("微信零钱"))return "微信零钱"; if(s.equals("余额")||s.equals("支付宝余额")){if("ALIPAY".equals(channel))return "支付宝余额";return "";} for(String bank:BANKS)if(s.contains(bank))return bank;}
        return "";
    }
    /**
     * True when the value holds four digits in a row, such as a card tail, or is one of the named
     * wallets; a bank name alone is not precise.
     */
    static boolean precise(String value){return value!=null&&(value.matches(".*[0-9]{4}.*")||value.equals("微信零钱")||value.equals("支付宝余额")||value.equals("余额宝")||value.equals("花呗")||value.equals("零钱通"));
    }
}
