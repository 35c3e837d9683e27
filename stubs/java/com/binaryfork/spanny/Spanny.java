/* Stand-in for com.binaryfork.spanny.Spanny (not served): a SpannableStringBuilder that appends text with spans. */
package com.binaryfork.spanny;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

public class Spanny extends SpannableStringBuilder {
    public interface GetSpan {
        Object getSpan();
    }

    public Spanny(CharSequence text) {
        super(text);
    }

    public Spanny(CharSequence text, Object... spans) {
        append(text, spans);
    }

    @Override
    public Spanny append(CharSequence text) {
        super.append(text);
        return this;
    }

    public Spanny append(CharSequence text, Object... spans) {
        int start = length();
        super.append(text);
        for (Object span : spans) {
            if (span != null) setSpan(span, start, length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }

    public Spanny findAndSpan(CharSequence text, GetSpan getSpan) {
        String all = toString(), part = text.toString();
        for (int i = all.indexOf(part); i >= 0 && part.length() > 0; i = all.indexOf(part, i + part.length())) {
            setSpan(getSpan.getSpan(), i, i + part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }
}
