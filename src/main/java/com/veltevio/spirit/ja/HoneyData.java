/*
 * Holds one balance snapshot with a kind code; each setter returns the same object, so a caller
 * can chain setKind, setBalance and setAmount in one expression.
 */
package com.veltevio.spirit.ja;

public class HoneyData {
    private int kind; //1001 即时余额   1002 获取余额失败
    private int amount;
    private int balance;

    public HoneyData() {
    }

    public HoneyData setKind(int kind) {
        this.kind = kind;
        return this;
    }

    public int getAmount() {
        return amount;
    }

    public HoneyData setAmount(int amount) {
        this.amount = amount;
        return this;
    }

    public int getBalance() {
        return balance;
    }

    public HoneyData setBalance(int balance) {
        this.balance = balance;
        return this;
    }
}
