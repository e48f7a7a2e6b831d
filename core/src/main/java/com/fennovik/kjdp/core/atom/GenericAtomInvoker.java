/*
 * Runs one configured atom by reflection and turns its outcome into a BusinessResult. Each call
 * builds an instance of the configured class, invokes the configured method with the request, and
 * copies run times, row count and data lists from the returned AtomResult. Exceptions raised by
 * the atom method or by the reflective setup are logged and written as an error message onto the
 * AtomResult. That message is then moved onto the BusinessResult, and no data is copied.
 */
package com.fennovik.kjdp.core.atom;

import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.core.atom.model.AtomResult;
import com.fennovik.kjdp.core.atom.support.AtomException;
import com.fennovik.kjdp.core.business.model.BusinessResult;
import com.fennovik.kjdp.core.business.support.BusinessException;
import com.fennovik.kjdp.core.config.atom.AtomConfig;
import com.fennovik.kjdp.core.model.GenericRequest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GenericAtomInvoker implements AtomInvoker {

    @Override
    public BusinessResult doAtom(GenericRequest request, AtomConfig atomConfig) {
        BusinessResult result = new BusinessResult();
        AtomResult atomResult = new AtomResult();

        try {
            // A new instance is created for each call through the no-argument constructor, so the
            // atom class needs one, and no instance state carries over between calls.
            Object instance = atomConfig.getKlass().newInstance();

            Method method = atomConfig.getMethod();
            // Allows non-public atom methods to be invoked.
            method.setAccessible(true);

            // 反射调用自定义的业务逻辑处理方法
            atomResult = (AtomResult) method.invoke(instance, request);

            // A null return is reported as NULL_RESULT straight away, before the success check
            // below would dereference it.
            if (ObjectUtils.isNull(atomResult)) {
                result.setMessage(InnerAtomMessages.NULL_RESULT);
                return result;
            }
        } catch (InvocationTargetException e) {
            LogUtils.error(e);

            // 获取异常原因
            Throwable t = e.getTargetException();
            // The unwrapped cause is what the atom method actually threw. setMessage reads the
            // code and text from it when it is an AtomException or BusinessException.
            LogUtils.error(t);

            atomResult.setMessage(t);
        } catch (AtomException | BusinessException | InstantiationException | IllegalAccessException e) {
            // 反射调用方法过程出错异常
            LogUtils.error(e);

            // If the failure happened before invoke, atomResult is still the empty instance
            // created above, and only its message is filled in.
            atomResult.setMessage(e);
        }

        // 返回atom调用结果
        if (!atomResult.isSuccess()) {
            // A failed atom passes only its message to the business result. Run times and data are
            // not copied.
            result.setMessage(atomResult);
            return result;
        }

        result.setRunTimes(atomResult.getRunTimes());
        result.setDataRows(atomResult.getDataRows());
        // Data lists are unwrapped to plain lists. Extended lists are mapped entry by entry in the
        // same way.
        result.setDataList(atomResult.getDataList().getList());
        result.setExtDataList(CollectionUtils.map(atomResult.getExtDataList(), (index, dataList) -> dataList.getList()));

        return result;
    }
}
