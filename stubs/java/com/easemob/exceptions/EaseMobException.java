/* Stand-in for the Easemob chat SDK: its checked exception (stubs/, not the real SDK). */
package com.easemob.exceptions;

public class EaseMobException extends Exception {

    public EaseMobException(String message) {
        super(message);
    }
}
