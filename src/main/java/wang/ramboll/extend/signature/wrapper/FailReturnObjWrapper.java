/*
 * Carries the object sent back when a request's signature check fails.
 */
package wang.ramboll.extend.signature.wrapper;

public class FailReturnObjWrapper {

    private Object obj;

    public FailReturnObjWrapper(Object obj) {
        this.obj = obj;
    }

    public Object getObj() {
        return obj;
    }

}
