/* Stand-in for the platform's OperateOption: the options an operation is run with (none are read here). */
package kd.bos.dataentity;

public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }
}
