package kd.fi.er.business.trip;

import java.util.Map;

/** fi/er business service of the travel suppliers, reached through DispatchServiceHelper ("fi", "er", "ITripService"). */
public interface ITripService {

    /** Records a supplier's notification and answers the JSON acknowledgement text written back to the supplier. */
    String syncNotify(Map<String, Object> params);
}
