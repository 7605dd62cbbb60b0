package com.bea.jvm;

/**
 * An exception indicating the requested method does not have any applicable/valid methods to call on the provided object.
 */
public class UnapplicableMethodException extends Exception {

    /**
     * Fixed so that serialized instances stay compatible when this class is recompiled.
     */
    private static final long serialVersionUID = -380636351858317421L;

    public UnapplicableMethodException(){
        super();
    }

    public UnapplicableMethodException(String msg){
        super(msg);
    }

}
