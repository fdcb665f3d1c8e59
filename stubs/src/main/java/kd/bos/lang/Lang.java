// Stand-in for the platform class kd.bos.lang.Lang: the languages a request can run in.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN,
    zh_TW,
    en_US;

    /** The language of the current request. */
    public static Lang get() {
        Lang lang = RequestContext.get().getLang();
        return lang == null ? zh_CN : lang;
    }
}
