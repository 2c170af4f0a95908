// Stand-in for the host SDK's service marker (com.bytedance.ttgame.tob.framework.service.annotation.IService):
// every service that ServiceManager hands out is one.
package com.bytedance.ttgame.tob.framework.service.annotation;

public interface IService {
}
