/*
 * Receives either the parsed reply or the failure of one request.
 */
package org.brivilix.mobile.net;

import org.brivilix.mobile.exception.ZBoxException;

/**
 * 请求结果回调
 */
public interface IResponseListener {

    void success(ResponseEntity res);

    void fault(ZBoxException e);
}
