package com.calvitec.twonav;

import android.view.KeyEvent;
import android.view.View;

final class EnterKeyListener
implements View.OnKeyListener
{
private final GLRenderView owner;

EnterKeyListener(GLRenderView owner)
{
this.owner = owner;
}

@Override
public final boolean onKey(View view, int keyCode, KeyEvent event)
{
// Consumes only the press of Enter; every other key passes on.
return (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER);
}
}
