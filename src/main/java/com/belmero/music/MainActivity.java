package com.belmero.music;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class MainActivity extends Activity implements PlayerService.Listener {

    static final int TXT=0xFFFFFFFF, SUB=0xFFA7A5BD;
    int BG=0xFF0F0E17, SURF=0xFF1A1927, SURF2=0xFF252338;
    int A1=0xFF8E7CF8, A2=0xFFF06292;

    static final int[][] ACCENTS = {
            {0xFF8E7CF8, 0xFFF06292},   // بنفسجي / وردي
            {0xFF4F8CFF, 0xFF2DD4BF},   // أزرق / تركواز
            {0xFF1DB954, 0xFFA3E635},   // أخضر
            {0xFFFF8A3D, 0xFFFF4D6D},   // برتقالي / أحمر
            {0xFFFFC300, 0xFFFF6B6B},   // ذهبي / أحمر
    };
    static final String[] ACCENT_NAMES = {"بنفسجي / وردي","أزرق / تركواز","أخضر","برتقالي / أحمر","ذهبي / أحمر"};

    boolean bound=false; PlayerService svc;
    SharedPreferences sp;

    List<Track> local=new ArrayList<>(), shown=new ArrayList<>(), radios=new ArrayList<>();
    List<Track> mine=new ArrayList<>(), netShown=new ArrayList<>();
    List<Group> artists=new ArrayList<>(), albums=new ArrayList<>(), lists=new ArrayList<>();
    HashSet<String> favs=new HashSet<>();

    LinearLayout homeBox;
    LinearLayout localPane, artistsPane, albumsPane, netPane, listsPane;
    View[] panes; TextView[] tabs;
    EditText search, urlBox; TextView localMsg, dbg, btnPerm;
    FrameLayout page, pageBody; FrameLayout overlay; TextView pageTitle;
    TextView ovTitle, ovSub, tPos, tDur, npTitle, npSub;

    ListView lvLocal, lvArtists, lvAlbums, lvLists, lvNet;
    TrackAdapter adLocal, adNet; GroupAdapter adArtists, adAlbums, adLists;
    ImageView miniFav;
    ImageView npArt, ovArt, ovFav, mPlay, oPlay, oShuf, oRep;
    SeekBar seek; ProgressBar miniProg;
    int screenH, homeSkip=0;
    ExecutorService favExec = Executors.newSingleThreadExecutor();

    static final String[] SORTS={"الاسم","المغني","الأحدث إضافة","الأطول"};
    static final int[] MINLENS={0,30,60,120,180};
    static final float[] SPEEDS={0.5f,0.75f,1f,1.25f,1.5f,1.75f,2f};
    static final int[] SLEEPS={0,15,30,45,60,90};

    boolean dragging=false, ovOpen=false, pageOpen=false; String pageKind="", artFor="";
    Handler h=new Handler(Looper.getMainLooper()); ExecutorService pool=Executors.newFixedThreadPool(2);

    ServiceConnection conn=new ServiceConnection(){
        public void onServiceConnected(ComponentName n, IBinder b){
            svc=((PlayerService.LocalBinder)b).get(); bound=true; svc.setListener(MainActivity.this); onChanged();}
        public void onServiceDisconnected(ComponentName n){svc=null; bound=false;}
    };
    final Runnable tick=new Runnable(){ public void run(){
        if(svc!=null && svc.isPlaying() && !dragging && seek.isEnabled() && svc.dur()>0){seek.setProgress(svc.pos());
            tPos.setText(fmt(svc.pos()));
        miniProg.setProgress((int)(svc.pos()*1000L/svc.dur()));}
        h.postDelayed(this,500);}};

    File avFile(){return new File(getFilesDir(),"avatar_custom.jpg");}
    Bitmap customAvatar(){try{File f=avFile();if(f.exists())return BitmapFactory.decodeFile(f.getPath());}catch(Throwable e){}return null;}
    String dispName(){String n=sp.getString("pname","").trim();return n.isEmpty()?"ضيف":n;}

    static final int REQ_PHOTO=77;
    void pickAvatar(){
        try{
            Intent i=new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("image/*");
            i.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(i,"اختار صورة"), REQ_PHOTO);
        }catch(Throwable e){toast("مفيش تطبيق معرض متاح");}
    }

    @Override protected void onActivityResult(int req,int res,Intent data){
        super.onActivityResult(req,res,data);
        if(req!=REQ_PHOTO||res!=RESULT_OK||data==null||data.getData()==null)return;
        try{
            Uri u=data.getData();
            // نحسب حجم العينة الأول
            BitmapFactory.Options opt=new BitmapFactory.Options();
            opt.inJustDecodeBounds=true;
            java.io.InputStream in1=getContentResolver().openInputStream(u);
            BitmapFactory.decodeStream(in1,null,opt);
            in1.close();
            int sample=1;int maxD=1600;
            while(opt.outWidth/sample>maxD||opt.outHeight/sample>maxD)sample*=2;
            BitmapFactory.Options opt2=new BitmapFactory.Options();
            opt2.inSampleSize=sample;
            java.io.InputStream in2=getContentResolver().openInputStream(u);
            Bitmap src=BitmapFactory.decodeStream(in2,null,opt2);
            in2.close();
            if(src==null){toast("مقدرتش أقرأ الصورة");return;}
            // نقرأ اتجاه الصورة من EXIF
            int rot=0;
            try{
                java.io.InputStream in3=getContentResolver().openInputStream(u);
                ExifInterface ex=new ExifInterface(in3);
                int o=ex.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
                in3.close();
                if(o==ExifInterface.ORIENTATION_ROTATE_90)rot=90; else if(o==ExifInterface.ORIENTATION_ROTATE_180)rot=180; else if(o==ExifInterface.ORIENTATION_ROTATE_270)rot=270;
            }catch(Throwable e){}
            int side=Math.min(src.getWidth(),src.getHeight());
            // قص مربع من النص وبعدين تدويره لو فيه
            int x=(src.getWidth()-side)/2, y=(src.getHeight()-side)/2;
            Bitmap square=Bitmap.createBitmap(src,x,y,side,side);
            if(rot!=0){android.graphics.Matrix m2=new android.graphics.Matrix();m2.postRotate(rot);square=Bitmap.createBitmap(square,0,0,square.getWidth(),square.getHeight(),m2,true);}
            Bitmap out=Bitmap.createScaledBitmap(square,384,384,true);
            java.io.FileOutputStream fo=new java.io.FileOutputStream(avFile());
            out.compress(Bitmap.CompressFormat.JPEG,92,fo);fo.close();
            sp.edit().putBoolean("avatar",true).apply();
            recreate();
        }catch(Throwable e){toast("فشل حفظ الصورة");}
    }

    int dp(int v){return (int)(v*getResources().getDisplayMetrics().density);}

    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        sp=getSharedPreferences(PlayerService.CH,MODE_PRIVATE);
        loadTheme();
        getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG);
        initRadios(); loadMine(); reloadFavs(); buildUi();
        startService(new Intent(this,PlayerService.class));
        bindService(new Intent(this,PlayerService.class),conn,BIND_AUTO_CREATE);
        askPerms();
    }

    void loadTheme(){
        int ai=Math.max(0,Math.min(ACCENTS.length-1,sp.getInt("accent",0)));
        A1=ACCENTS[ai][0]; A2=ACCENTS[ai][1];
        if(sp.getBoolean("amoled",false)){BG=0xFF000000; SURF=0xFF0C0C0C; SURF2=0xFF171717;}
    }

    void initRadios(){
        String[][] r={
                {"إذاعة القرآن الكريم من القاهرة","https://stream.radiojar.com/8s5u5tpdtwzuv"},
                {"راديو 90.90","https://9090streaming.mobtada.com/9090FMEGYPT"},
                {"ميجا إف إم 92.7","https://megafm927.radioca.st/stream"},
                {"نغم إف إم 105.3","https://radio-a.example/stream"},
                {"راديو هيتس 88.2","https://radiohits882.radioca.st/;"},
                {"شعبي إف إم","https://radio95.radioca.st/;"},
                {"90s FM","https://eu1.fastcast4u.com/proxy/prontofm?mp=/1"},
                {"NRJ Egypt","http://radio-b.example/nrjegypt"},
                {"On Sport FM","https://carina.streamerr.co:2020/stream/OnSportFM"},
                {"إذاعة مشاري العفاسي","https://qurango.net/radio/mishary_alafasi"},
                {"إذاعة مصطفى إسماعيل","https://qurango.net/radio/mustafa_ismail"},
                {"إذاعة الحصري (مرتل)","https://qurango.net/radio/mahmoud_khalil_alhussary"},
        };
        for(String[] x:r) radios.add(new Track(x[0],"بث مباشر",x[1],true));
    }

    void loadMine(){
        mine.clear(); String s=sp.getString("mine","");
        for(String u: s.split("\n")) if(!u.trim().isEmpty()) mine.add(new Track(u.length()>50?u.substring(0,50)+"…":u,"رابط محفوظ",u,false));
    }
    void saveMine(String url){
        for(Track t: mine) if(t.uri.equals(url)) return;
        StringBuilder sb=new StringBuilder(url); int c=1;
        for(Track t: mine){ if(c++>=10)break; sb.append("\n").append(t.uri);}
        sp.edit().putString("mine",sb.toString()).apply();
        loadMine(); refreshNet();
    }
    void refreshNet(){netShown.clear(); netShown.addAll(mine); netShown.addAll(radios); if(adNet!=null)adNet.notifyDataSetChanged();}

    void reloadFavs(){favs.clear(); List<Track> f=Store.loadPl(sp).get(Store.FAV); for(Track t:f)favs.add(t.uri);}

    boolean toggleFav(final Track t){return setFav(t, !favs.contains(t.uri));}
    boolean setFav(final Track t, final boolean on){
        if(on) favs.add(t.uri); else favs.remove(t.uri);
        updateFavIcon();
        favExec.execute(new Runnable(){public void run(){
            synchronized(Store.class){
                LinkedHashMap<String,List<Track>> m=Store.loadPl(sp);
                List<Track> l=m.get(Store.FAV); boolean seen=false;
                Iterator<Track> it=l.iterator();
                while(it.hasNext()){
                    if(it.next().uri.equals(t.uri)){ if(on&&!seen)seen=true; else it.remove(); }
                }
                if(on&&!seen)l.add(t);
                Store.savePl(sp,m);
            }
            runOnUiThread(new Runnable(){public void run(){
                refreshLists(); refreshHome();
                if(adLocal!=null)adLocal.notifyDataSetChanged();
                if(adNet!=null)adNet.notifyDataSetChanged();
            }});
        }});
        return on;
    }

    void favIconSet(ImageView iv,boolean fav){iv.setImageResource(fav?R.drawable.ic_fav:R.drawable.ic_fav_off);iv.setColorFilter(fav?A2:SUB);}

    // إعداد قلب المفضلة: يفرّق بين النقرة والسكرول عشان مايضغطش أثناء التمرير
    void bindHeart(final ImageView iv, final Track fixed){
        iv.setClickable(true); iv.setFocusable(false);
        iv.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent e){
                switch(e.getActionMasked()){
                    case MotionEvent.ACTION_DOWN:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        v.setPressed(true); return true;
                    case MotionEvent.ACTION_UP:
                        boolean was=v.isPressed(); v.setPressed(false);
                        if(was){
                            Track tr=(fixed!=null)?fixed:(svc==null?null:svc.current());
                            if(tr!=null){
                                boolean nv=!favs.contains(tr.uri);
                                setFav(tr,nv);
                                favIconSet((ImageView)v,nv);
                                pulse(v); v.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);
                            }
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        if(e.getX()<-dp(12)||e.getX()>v.getWidth()+dp(12)||e.getY()<-dp(12)||e.getY()>v.getHeight()+dp(12)){
                            v.setPressed(false); v.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                        return true;
                    case MotionEvent.ACTION_CANCEL: v.setPressed(false); return true;
                }
                return false;
            }
        });
    }
    void updateFavIcon(){
        Track t=svc==null?null:svc.current();
        boolean fav=t!=null&&favs.contains(t.uri);
        if(ovFav!=null)favIconSet(ovFav,fav);
        if(miniFav!=null)favIconSet(miniFav,fav);
    }

    GradientDrawable round(int c,int r){GradientDrawable d=new GradientDrawable();d.setColor(c);d.setCornerRadius(dp(r));return d;}
    GradientDrawable grad(int r){GradientDrawable d=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{A1,A2});d.setCornerRadius(dp(r));return d;}
    GradientDrawable gradOval(){GradientDrawable d=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{A1,A2});d.setShape(GradientDrawable.OVAL);return d;}

    TextView tv(String s,int sp_,int color,boolean bold){
        TextView t=new TextView(this);t.setText(s);t.setTextSize(sp_);t.setTextColor(color);
        t.setTextDirection(View.TEXT_DIRECTION_RTL);
        t.setTypeface(Typeface.create(bold?"sans-serif-medium":"sans-serif",bold?Typeface.BOLD:Typeface.NORMAL));
        return t;
    }
    ImageView icon(int res,int sizeDp,int padDp){
        ImageView i=new ImageView(this);i.setImageResource(res);i.setColorFilter(TXT);
        i.setPadding(dp(padDp),dp(padDp),dp(padDp),dp(padDp));
        i.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp),dp(sizeDp)));return i;
    }

    // ============ صورة مستديرة + تأثير الضغط ============
    void rounded(View v,final int r){
        v.setOutlineProvider(new ViewOutlineProvider(){public void getOutline(View view,Outline o){o.setRoundRect(0,0,view.getWidth(),view.getHeight(),dp(r));}});
        v.setClipToOutline(true);
    }
    void pulse(final View v){
        v.animate().scaleX(0.82f).scaleY(0.82f).setDuration(70).withEndAction(new Runnable() {
            @Override
            public void run() {
                v.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
            }
        }).start();
    }

    ImageView artView(int sizeDp,int rDp){
        ImageView img=new ImageView(this);
        img.setBackground(gradient45(rDp));
        img.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp),dp(sizeDp)));
        rounded(img,rDp);
        setPlaceholder(img);
        return img;
    }
    GradientDrawable gradient45(int rDp){
        GradientDrawable g=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{0xFF3B3466,0xFF6A3F7E});
        g.setCornerRadius(dp(rDp));return g;
    }
    void setPlaceholder(ImageView img){
        img.setImageResource(R.drawable.ic_music);img.setScaleType(ImageView.ScaleType.CENTER);img.setColorFilter(0x99FFFFFF);
    }
    void setArt(ImageView img,Bitmap b){
        if(b==null&&img==ovArt&&sp.getBoolean("avatar",true)){
            img.clearColorFilter();img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Bitmap cv=customAvatar(); if(cv!=null){img.setImageBitmap(cv);}else{img.setImageResource(R.drawable.avatar_art);} return;
        }
        if(b!=null){img.clearColorFilter();img.setScaleType(ImageView.ScaleType.CENTER_CROP);img.setImageBitmap(b);}
        else setPlaceholder(img);
    }
    void loadArtInto(final ImageView img,final Track t,final int size){
        if(t==null||!t.local)return; img.setTag(t.uri);
        Bitmap bm=ArtCache.peek(t,size);
        if(bm!=null){setArt(img,bm);return;}
        pool.execute(new Runnable(){public void run(){
            final Bitmap b=ArtCache.load(MainActivity.this,t,size);
            if(b!=null)runOnUiThread(new Runnable(){public void run(){if(t.uri.equals(img.getTag()))setArt(img,b);}});
        }});
    }

    // ============ نوافذ منبثقة (dialogs) ============
    void choose(String title,String[] items,int cur,final Pick p){
        new AlertDialog.Builder(this,android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(title).setSingleChoiceItems(items,cur,(d,w)->{d.dismiss();p.on(w);})
                .setNegativeButton("إلغاء",null).show();
    }
    void askText(String title,String hint,String init,final Consumer<String> done){
        final EditText et=new EditText(this);et.setHint(hint);et.setText(init);et.setSingleLine(false);et.setPadding(dp(20),dp(12),dp(20),dp(12));
        new AlertDialog.Builder(this,android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(title).setView(et)
                .setPositiveButton("تمام",(d,w)->done.accept(et.getText().toString().trim()))
                .setNegativeButton("إلغاء",null).show();
    }
    public interface Pick{void on(int i);}

    // ============ واجهة البناء ============
    void buildUi(){
        screenH=getResources().getDisplayMetrics().heightPixels;
        FrameLayout root=new FrameLayout(this);root.setBackgroundColor(BG);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        LinearLayout body=new LinearLayout(this);body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(14),dp(16),dp(14),dp(10));

        // رأس
        LinearLayout head=new LinearLayout(this);head.setGravity(Gravity.CENTER_VERTICAL);head.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        if(sp.getBoolean("avatar",true)){
            FrameLayout avbox=new FrameLayout(this);
            LinearLayout.LayoutParams avlp=new LinearLayout.LayoutParams(dp(78),dp(78));avlp.setMargins(0,0,dp(6),0);avbox.setLayoutParams(avlp);
            // وهج دائري وراء الصورة
            View glow=new View(this);
            GradientDrawable gg=new GradientDrawable();gg.setShape(GradientDrawable.OVAL);gg.setGradientType(GradientDrawable.RADIAL_GRADIENT);gg.setGradientRadius(dp(39));
            gg.setColors(new int[]{(A1&0x00FFFFFF)|0x88000000,(A2&0x00FFFFFF)|0x33000000,0x00000000});
            glow.setBackground(gg);avbox.addView(glow,new FrameLayout.LayoutParams(dp(78),dp(78)));
            // الصورة نفسها
            ImageView av=new ImageView(this);
            { Bitmap cav=customAvatar(); if(cav!=null)av.setImageBitmap(cav); else av.setImageResource(R.drawable.avatar); }
            av.setScaleType(ImageView.ScaleType.CENTER_CROP);av.setBackground(gradOval());av.setPadding(dp(3),dp(3),dp(3),dp(3));
            FrameLayout.LayoutParams alp=new FrameLayout.LayoutParams(dp(64),dp(64));alp.gravity=Gravity.CENTER;av.setLayoutParams(alp);
            av.setOutlineProvider(new ViewOutlineProvider(){public void getOutline(View vv,Outline o){o.setOval(0,0,vv.getWidth(),vv.getHeight());}});
            av.setClipToOutline(true);
            avbox.addView(av);head.addView(avbox);
        }
        TextView brand=tv(dispName(),25,TXT,true);brand.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);brand.setEllipsize(TextUtils.TruncateAt.END);
        brand.setTypeface(Typeface.create("sans-serif-black",Typeface.BOLD));
        brand.setLetterSpacing(0.04f);brand.setSingleLine(true);
        // تدرّج وتوهج فوق الاسم
        brand.post(new Runnable(){public void run(){float tw=Math.max(dp(80),brand.getPaint().measureText(brand.getText().toString()));
            brand.getPaint().setShader(new android.graphics.LinearGradient(0,0,tw,0,new int[]{TXT,blend(A1,TXT,0.6f),A2},null,android.graphics.Shader.TileMode.CLAMP));
            brand.setShadowLayer(dp(9),0,0,(A1&0x00FFFFFF)|0xAA000000);
            brand.invalidate();}});
        brand.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));head.addView(brand);
        ImageView gear=icon(R.drawable.ic_settings,44,10);
        gear.setBackground(round(SURF,22));
        gear.setOnClickListener(v->{pulse(v);openSettings();});
        head.addView(gear);body.addView(head);

        // التبويبات
        HorizontalScrollView hs=new HorizontalScrollView(this);hs.setHorizontalScrollBarEnabled(false);
        LinearLayout tl=new LinearLayout(this);tl.setBackground(round(SURF,24));tl.setPadding(dp(4),dp(4),dp(4),dp(4));
        String[] names={"الأغاني","المغنيين","الألبومات","إنترنت وراديو","قوائمي"};
        tabs=new TextView[names.length];
        for(int i=0;i<names.length;i++){final int ix=i;
            TextView t=tv(names[i],14,SUB,true);t.setGravity(Gravity.CENTER);t.setPadding(dp(16),dp(9),dp(16),dp(9));
            t.setOnClickListener(v->tab(ix)); tabs[i]=t; tl.addView(t);}
        hs.addView(tl);LinearLayout.LayoutParams hlp=new LinearLayout.LayoutParams(-1,-2);hlp.topMargin=dp(8);hs.setLayoutParams(hlp);body.addView(hs);

        // الأقسام
        FrameLayout stack=new FrameLayout(this);
        LinearLayout.LayoutParams slp=new LinearLayout.LayoutParams(-1,0,1);slp.topMargin=dp(10);stack.setLayoutParams(slp);

        // شاشة الأغاني
        localPane=new LinearLayout(this);localPane.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);
        search=new EditText(this);search.setHint("ابحث في أغانيك");search.setHintTextColor(SUB);search.setTextColor(TXT);search.setSingleLine(true);
        search.setBackground(round(SURF,22));search.setPadding(dp(18),dp(11),dp(18),dp(11));search.setTextDirection(View.TEXT_DIRECTION_RTL);
        search.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int c,int d){}public void onTextChanged(CharSequence s,int a,int o,int c){filter();}public void afterTextChanged(Editable s){}});
        ImageView scan=icon(R.drawable.ic_refresh,44,10);scan.setBackground(round(SURF,22));
        LinearLayout.LayoutParams skx=new LinearLayout.LayoutParams(dp(44),dp(44));skx.setMargins(dp(8),0,0,0);scan.setLayoutParams(skx);
        scan.setOnClickListener(v->{pulse(v);scan.animate().rotationBy(360).setDuration(500).start();askPerms();});
        row.addView(search);row.addView(scan);localPane.addView(row);
        localMsg=tv("",13,SUB,false);localMsg.setPadding(dp(4),dp(8),dp(4),dp(2));localPane.addView(localMsg);
        btnPerm=tv("فتح إعدادات الإذن",14,0xFF000000,true);btnPerm.setBackground(grad(18));btnPerm.setPadding(dp(18),dp(10),dp(18),dp(10));
        btnPerm.setVisibility(View.GONE);btnPerm.setOnClickListener(v->{if(shouldAsk())askPerms();else startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+getPackageName())));});
        localPane.addView(btnPerm);
        dbg=tv("",11,0xFF6F6D85,false);dbg.setTextDirection(View.TEXT_DIRECTION_LTR);dbg.setPadding(dp(4),dp(4),dp(4),dp(4));localPane.addView(dbg);
        lvLocal=new ListView(this);configList(lvLocal);
        // هيدر (مش ظاهر وقت البحث)
        homeBox=new LinearLayout(this);homeBox.setOrientation(LinearLayout.VERTICAL);
        FrameLayout hd=new FrameLayout(this);hd.addView(homeBox,new FrameLayout.LayoutParams(-1,-2));
        lvLocal.addHeaderView(hd,null,false);
        adLocal=new TrackAdapter(shown);lvLocal.setAdapter(adLocal);
        lvLocal.setOnItemClickListener((p,v,pos,id)->{int r=pos-lvLocal.getHeaderViewsCount();if(svc!=null&&r>=0&&r<shown.size()){if(homeSkip>0){svc.play(local,r+homeSkip);}else{svc.play(shown,r);}openNP();}hideKb();});
        lvLocal.setOnItemLongClickListener((p,v,pos,id)->{int r=pos-lvLocal.getHeaderViewsCount();if(r>=0&&r<shown.size())trackMenu(shown.get(r),null);return true;});
        localPane.addView(lvLocal,new LinearLayout.LayoutParams(-1,0,1));

        artistsPane=new LinearLayout(this);artistsPane.setOrientation(LinearLayout.VERTICAL);
        lvArtists=new ListView(this);configList(lvArtists);adArtists=new GroupAdapter(artists);lvArtists.setAdapter(adArtists);
        lvArtists.setOnItemClickListener((p,v,pos,id)->openGroup(artists.get(pos)));
        artistsPane.addView(lvArtists,new LinearLayout.LayoutParams(-1,-1));

        albumsPane=new LinearLayout(this);albumsPane.setOrientation(LinearLayout.VERTICAL);
        lvAlbums=new ListView(this);configList(lvAlbums);adAlbums=new GroupAdapter(albums);lvAlbums.setAdapter(adAlbums);
        lvAlbums.setOnItemClickListener((p,v,pos,id)->openGroup(albums.get(pos)));
        albumsPane.addView(lvAlbums,new LinearLayout.LayoutParams(-1,-1));

        // إنترنت (رابط + راديو)
        netPane=new LinearLayout(this);netPane.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row2=new LinearLayout(this);row2.setGravity(Gravity.CENTER_VERTICAL);
        urlBox=new EditText(this);urlBox.setHint("الصق رابط صوت مباشر");urlBox.setHintTextColor(SUB);urlBox.setTextColor(TXT);urlBox.setSingleLine(true);
        urlBox.setBackground(round(SURF,22));urlBox.setPadding(dp(18),dp(11),dp(18),dp(11));urlBox.setTextDirection(View.TEXT_DIRECTION_LTR);urlBox.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        urlBox.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        ImageView go=icon(R.drawable.ic_play,44,10);go.setBackground(gradOval());
        LinearLayout.LayoutParams gx=new LinearLayout.LayoutParams(dp(44),dp(44));gx.setMargins(dp(8),0,0,0);go.setLayoutParams(gx);
        go.setOnClickListener(v->{pulse(v);playUrl();});
        row2.addView(urlBox);row2.addView(go);netPane.addView(row2);
        TextView tip=tv("روابط صوت مباشرة فقط (mp3/aac/راديو). مفيش يوتيوب.",12,SUB,false);tip.setPadding(dp(4),dp(6),dp(4),dp(6));netPane.addView(tip);
        lvNet=new ListView(this);configList(lvNet);adNet=new TrackAdapter(netShown);lvNet.setAdapter(adNet);
        lvNet.setOnItemClickListener((p,v,pos,id)->{if(svc!=null){svc.play(netShown,pos);openNP();}hideKb();});
        lvNet.setOnItemLongClickListener((p,v,pos,id)->{trackMenu(netShown.get(pos),null);return true;});
        netPane.addView(lvNet,new LinearLayout.LayoutParams(-1,0,1));
        refreshNet();

        // قوائمي
        listsPane=new LinearLayout(this);listsPane.setOrientation(LinearLayout.VERTICAL);
        TextView newList=tv("＋  قائمة جديدة",15,0xFF000000,true);newList.setBackground(grad(20));newList.setGravity(Gravity.CENTER);
        newList.setPadding(0,dp(11),0,dp(11));newList.setOnClickListener(v->askText("قائمة جديدة","اسم القائمة","",new Consumer<String>(){public void accept(String n){if(!n.isEmpty()&&!n.equals(Store.FAV)){synchronized(Store.class){LinkedHashMap<String,List<Track>> m=Store.loadPl(sp);if(!m.containsKey(n)){m.put(n,new ArrayList<Track>());Store.savePl(sp,m);}}refreshLists();}}}));
        LinearLayout.LayoutParams newListLp=new LinearLayout.LayoutParams(-1,-2);newListLp.bottomMargin=dp(8);listsPane.addView(newList,newListLp);
        lvLists=new ListView(this);configList(lvLists);adLists=new GroupAdapter(lists);lvLists.setAdapter(adLists);
        lvLists.setOnItemClickListener((p,v,pos,id)->openGroup(lists.get(pos)));
        lvLists.setOnItemLongClickListener((p,v,pos,id)->{final Group g=lists.get(pos);if(!g.fav)new AlertDialog.Builder(MainActivity.this,android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(g.name).setItems(new String[]{"حذف القائمة"},(d,w)->{synchronized(Store.class){LinkedHashMap<String,List<Track>> m=Store.loadPl(sp);m.remove(g.name);Store.savePl(sp,m);}refreshLists();}).show();return true;});
        listsPane.addView(lvLists,new LinearLayout.LayoutParams(-1,0,1));

        panes=new View[]{localPane,artistsPane,albumsPane,netPane,listsPane};
        for(View v:panes){stack.addView(v,new FrameLayout.LayoutParams(-1,-1));}
        body.addView(stack);

        // ====== المشغّل المصغّر ======
        LinearLayout mini=new LinearLayout(this);mini.setOrientation(LinearLayout.VERTICAL);
        mini.setBackground(round(SURF2,22));mini.setPadding(dp(10),dp(10),dp(10),dp(6));
        LinearLayout.LayoutParams mlp=new LinearLayout.LayoutParams(-1,-2);mlp.topMargin=dp(8);mini.setLayoutParams(mlp);
        mini.setElevation(dp(6));
        LinearLayout mrow=new LinearLayout(this);mrow.setGravity(Gravity.CENTER_VERTICAL);
        npArt=artView(52,14);
        LinearLayout txts=new LinearLayout(this);txts.setOrientation(LinearLayout.VERTICAL);txts.setPadding(dp(12),0,dp(12),0);
        txts.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        npTitle=tv("اختار حاجة تشغلها",15,TXT,true);npTitle.setSingleLine(true);npTitle.setEllipsize(TextUtils.TruncateAt.END);
        npSub=tv("اضغط على أي أغنية أو إذاعة",12,SUB,false);npSub.setSingleLine(true);npSub.setEllipsize(TextUtils.TruncateAt.END);
        txts.addView(npTitle);txts.addView(npSub);
        mPlay=icon(R.drawable.ic_play,46,11);mPlay.setBackground(gradOval());
        mPlay.setOnClickListener(v->{pulse(v);if(svc!=null)svc.toggle();});
        miniFav=icon(R.drawable.ic_fav_off,48,12);bindHeart(miniFav,null);
        mrow.addView(npArt);mrow.addView(txts);mrow.addView(miniFav);mrow.addView(mPlay);
        // شريط تقدم رفيع
        miniProg=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);
        miniProg.setProgressTintList(android.content.res.ColorStateList.valueOf(A2));
        miniProg.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(0x33FFFFFF));
        LinearLayout.LayoutParams mpl=new LinearLayout.LayoutParams(-1,dp(3));mpl.topMargin=dp(8);miniProg.setLayoutParams(mpl);
        miniProg.setMax(1000);
        mini.addView(mrow);mini.addView(miniProg);
        mini.setOnClickListener(v->{if(svc!=null&&svc.current()!=null)openOverlay(true);});
        body.addView(mini);

        root.addView(body,new FrameLayout.LayoutParams(-1,-1));

        // ====== شاشة التشغيل الآن ======
        overlay=new FrameLayout(this);overlay.setVisibility(View.GONE);overlay.setClickable(true);
        overlay.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{blend(A1,BG,0.45f),blend(A1,BG,0.15f),BG}));
        LinearLayout op=new LinearLayout(this);op.setOrientation(LinearLayout.VERTICAL);op.setGravity(Gravity.CENTER_HORIZONTAL);op.setPadding(dp(24),dp(20),dp(24),dp(24));
        LinearLayout oh=new LinearLayout(this);oh.setGravity(Gravity.CENTER_VERTICAL);
        ImageView close=icon(R.drawable.ic_down,44,10);close.setOnClickListener(v->openOverlay(false));
        TextView now=tv("يتم التشغيل الآن",14,SUB,true);now.setGravity(Gravity.CENTER);now.setLayoutParams(new LinearLayout.LayoutParams(0,-2,1));
        ImageView queue=icon(R.drawable.ic_queue,44,10);queue.setOnClickListener((View v)->{pulse(v);openQueue();});
        oh.addView(close);oh.addView(now);oh.addView(queue);op.addView(oh);
        int avSize=Math.min(getResources().getDisplayMetrics().widthPixels-dp(64),dp(330));
        ovArt=new ImageView(this);ovArt.setBackground(gradient45(28));LinearLayout.LayoutParams ovp=new LinearLayout.LayoutParams(avSize,avSize);ovp.topMargin=dp(18);ovArt.setLayoutParams(ovp);rounded(ovArt,28);
        ovArt.setElevation(dp(12));setArt(ovArt,null);op.addView(ovArt);
        LinearLayout ti=new LinearLayout(this);ti.setGravity(Gravity.CENTER_VERTICAL);ti.setPadding(0,dp(18),0,0);
        LinearLayout tt=new LinearLayout(this);tt.setOrientation(LinearLayout.VERTICAL);tt.setLayoutParams(new LinearLayout.LayoutParams(0,-2,1));
        ovTitle=tv("",21,TXT,true);ovTitle.setSingleLine(true);ovTitle.setEllipsize(TextUtils.TruncateAt.END);
        ovSub=tv("",14,SUB,false);ovSub.setSingleLine(true);tt.addView(ovTitle);tt.addView(ovSub);
        ovFav=icon(R.drawable.ic_fav_off,52,13);bindHeart(ovFav,null);
        ti.addView(tt);ti.addView(ovFav);op.addView(ti);
        LinearLayout farow=new LinearLayout(this);farow.setGravity(Gravity.CENTER_VERTICAL);farow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);farow.setPadding(0,dp(14),0,0);
        tPos=tv("0:00",12,SUB,false);tDur=tv("0:00",12,SUB,false);
        seek=new SeekBar(this);seek.setLayoutParams(new LinearLayout.LayoutParams(0,-2,1));
        seek.setProgressTintList(android.content.res.ColorStateList.valueOf(A2));seek.setThumbTintList(android.content.res.ColorStateList.valueOf(0xFFFFFFFF));
        seek.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(0x33FFFFFF));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            public void onProgressChanged(SeekBar s,int p,boolean u){if(u)tPos.setText(fmt(p));}
            public void onStartTrackingTouch(SeekBar s){dragging=true;}
            public void onStopTrackingTouch(SeekBar s){dragging=false;if(svc!=null)svc.seekTo(s.getProgress());}});
        farow.addView(tPos);farow.addView(seek);farow.addView(tDur);op.addView(farow);
        LinearLayout prow=new LinearLayout(this);prow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);prow.setGravity(Gravity.CENTER);prow.setPadding(0,dp(12),0,0);
        oShuf=icon(R.drawable.ic_shuffle,52,13);
        ImageView prev=icon(R.drawable.ic_prev,56,13);
        oPlay=icon(R.drawable.ic_play,76,20);oPlay.setBackground(gradOval());
        ImageView nxt=icon(R.drawable.ic_next,56,13);
        oRep=icon(R.drawable.ic_repeat,52,13);
        ImageView[] ctr={oShuf,prev,oPlay,nxt,oRep};
        for(ImageView c:ctr){LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)c.getLayoutParams();lp.setMargins(dp(6),0,dp(6),0);c.setLayoutParams(lp);prow.addView(c);}
        oShuf.setOnClickListener(x->{pulse(x);if(svc!=null){svc.shuffle=!svc.shuffle;onChanged();}});
        oRep.setOnClickListener(x->{pulse(x);if(svc!=null){svc.repeat=(svc.repeat+1)%3;onChanged();}});
        prev.setOnClickListener(x->{pulse(x);if(svc!=null)svc.prev();});
        nxt.setOnClickListener(x->{pulse(x);if(svc!=null)svc.next();});
        oPlay.setOnClickListener(x->{pulse(x);if(svc!=null)svc.toggle();});
        op.addView(prow);
        overlay.addView(op,new FrameLayout.LayoutParams(-1,-1));
        root.addView(overlay,new FrameLayout.LayoutParams(-1,-1));

        // ====== صفحة إعدادات/مكتبة/قائمة انتظار ======
        page=new FrameLayout(this);page.setVisibility(View.GONE);page.setClickable(true);page.setBackgroundColor(BG);
        LinearLayout pp=new LinearLayout(this);pp.setOrientation(LinearLayout.VERTICAL);pp.setPadding(dp(14),dp(18),dp(14),dp(8));
        LinearLayout ph=new LinearLayout(this);ph.setGravity(Gravity.CENTER_VERTICAL);
        ImageView back=icon(R.drawable.ic_back,44,10);back.setScaleX(-1);back.setOnClickListener(v->closePage());
        pageTitle=tv("",20,TXT,true);pageTitle.setPadding(dp(8),0,0,0);ph.addView(back);ph.addView(pageTitle);pp.addView(ph);
        pageBody=new FrameLayout(this);
        pp.addView(pageBody,new LinearLayout.LayoutParams(-1,0,1));
        page.addView(pp,new FrameLayout.LayoutParams(-1,-1));
        root.addView(page,new FrameLayout.LayoutParams(-1,-1));

        setContentView(root);
        tab(0);
    }
    int blend(int c1,int c2,float r){int r1=(c1>>16)&255,g1=(c1>>8)&255,b1=c1&255,r2=(c2>>16)&255,g2=(c2>>8)&255,b2=c2&255;int rr=(int)(r1*r+r2*(1-r)),gg=(int)(g1*r+g2*(1-r)),bb=(int)(b1*r+b2*(1-r));return Color.rgb(rr,gg,bb);}

    void openOverlay(boolean open){if(open==ovOpen)return;ovOpen=open;if(!open){overlay.animate().translationY(screenH).setDuration(240).withEndAction(new Runnable(){public void run(){overlay.setVisibility(View.GONE);}}).start();}
        else{overlay.setVisibility(View.VISIBLE);overlay.setTranslationY(screenH);overlay.animate().translationY(0).setDuration(280).setInterpolator(new DecelerateInterpolator()).start();}}
    void showPage(String kind,String title,View content){pageKind=kind;pageTitle.setText(title);pageBody.removeAllViews();pageBody.addView(content,new FrameLayout.LayoutParams(-1,-1));
        if(!pageOpen){pageOpen=true;page.setVisibility(View.VISIBLE);page.setTranslationY(screenH);page.animate().translationY(0).setDuration(260).setInterpolator(new DecelerateInterpolator()).start();}}
    void closePage(){if(pageOpen){pageOpen=false;pageKind="";hideKb();page.animate().translationY(screenH).setDuration(220).withEndAction(new Runnable(){public void run(){page.setVisibility(View.GONE);pageBody.removeAllViews();}}).start();}}
    @Override public void onBackPressed(){if(pageOpen)closePage();else if(ovOpen)openOverlay(false);else super.onBackPressed();}

    void tab(int i){curTab=i;for(int k=0;k<panes.length;k++)panes[k].setVisibility(k==i?View.VISIBLE:View.GONE);
        for(int k=0;k<tabs.length;k++){tabs[k].setBackground(k==i?grad(20):null);tabs[k].setTextColor(k==i?0xFF000000:SUB);}
        hideKb();
        panes[i].setAlpha(0f);panes[i].animate().alpha(1f).setDuration(200).start();
        if(i==4)refreshLists(); }
    int curTab=0;
    void hideKb(){View v=getCurrentFocus();if(v!=null)((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(),0);}

    void playUrl(){
        String u=urlBox.getText().toString().trim();
        if(!u.startsWith("http://")&&!u.startsWith("https://")){Toast.makeText(this,"الرابط لازم يبدأ بـ http أو https",Toast.LENGTH_LONG).show();return;}
        if(u.contains("youtube.com")||u.contains("youtu.be")){Toast.makeText(this,"روابط يوتيوب مش مدعومة. استخدم رابط صوت مباشر.",Toast.LENGTH_LONG).show();return;}
        ArrayList<Track> q=new ArrayList<>();q.add(new Track(u,"رابط مباشر",u,true));
        if(svc!=null){svc.play(q,0);saveMine(u);openNP();}hideKb();
    }

    void trackMenu(final Track t,final Group g){
        final boolean inF=favs.contains(t.uri);
        ArrayList<String> it=new ArrayList<>();it.add(inF?"شيل من المفضلة":"أضف للمفضلة");it.add("أضف لقائمة…");it.add("شغّل بعدين");it.add("أضف لقائمة الانتظار");if(g!=null)it.add("شيل من القائمة دي");
        new AlertDialog.Builder(this,android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(t.title)
                .setItems(it.toArray(new String[0]),(d,w)->{
                    if(w==0)toggleFav(t);else if(w==1)addToPlaylistDialog(t);
                    else if(w==2){if(svc!=null)svc.playNext(t);toast("هتتشغل بعد الحالية");}
                    else if(w==3){if(svc!=null)svc.addToQueue(t);toast("اتضافت لقائمة الانتظار");}
                    else if(w==4)synchronized(Store.class){LinkedHashMap<String,List<Track>> m=Store.loadPl(sp);List<Track> l=m.get(g.name);if(l!=null){Iterator<Track> it2=l.iterator();while(it2.hasNext()){if(it2.next().uri.equals(t.uri))it2.remove();}Store.savePl(sp,m);}reloadFavs();refreshLists();for(int i=0;i<lists.size();i++)if(lists.get(i).name.equals(g.name))lists.set(i,g);g.tracks.clear();if(l!=null)g.tracks.addAll(l);if(pageOpen&&pageKind.equals("group"))showGroupPage(g);}
                }).show();
    }
    void openNP(){if(sp.getBoolean("opennp",true)){if(pageOpen)closePage();openOverlay(true);}}
    void toast(String s){Toast.makeText(this,s,Toast.LENGTH_SHORT).show();}

    void addToPlaylistDialog(final Track t){
        final LinkedHashMap<String,List<Track>> m=Store.loadPl(sp); final ArrayList<String> names=new ArrayList<>();
        for(String n:m.keySet()) if(!n.equals(Store.FAV)) names.add(n);
        final ArrayList<String> it=new ArrayList<>(names); it.add("＋ قائمة جديدة");
        new AlertDialog.Builder(this,android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle("أضف لقائمة")
                .setItems(it.toArray(new String[0]),(d,w)->{
                    if(w>=names.size()) askText("قائمة جديدة","اسم القائمة","",new Consumer<String>(){public void accept(String n){if(!n.isEmpty()&&!n.equals(Store.FAV))addTo(n,t);}});
                    else addTo(names.get(w),t);
                }).show();
    }
    void addTo(String name,Track t){synchronized(Store.class){
        LinkedHashMap<String,List<Track>> m=Store.loadPl(sp); List<Track> l=m.get(name); if(l==null){l=new ArrayList<>();m.put(name,l);}
        for(Track x:l) if(x.uri.equals(t.uri)){toast("موجودة بالفعل في "+name);return;}
        l.add(t); Store.savePl(sp,m); refreshLists(); toast("اتضافت إلى "+name);
    }}
    void refreshLists(){
        lists.clear(); LinkedHashMap<String,List<Track>> m=Store.loadPl(sp);
        for(Map.Entry<String,List<Track>> e:m.entrySet()){Group g=new Group();g.fav=e.getKey().equals(Store.FAV);g.name=e.getKey();g.label=g.fav?"المفضلة":e.getKey();g.tracks.addAll(e.getValue());lists.add(g);}
        if(adLists!=null)adLists.notifyDataSetChanged();
    }

    void openGroup(final Group g){showGroupPage(g);}
    void showGroupPage(final Group g){
        final boolean isPl=lists.contains(g)||g.fav;
        ListView lv=new ListView(this);configList(lv);
        lv.setAdapter(new TrackAdapter(g.tracks));
        lv.setOnItemClickListener((p,v,pos,id)->{if(svc!=null){svc.play(g.tracks,pos);openNP();}});
        lv.setOnItemLongClickListener((p,v,pos,id)->{trackMenu(g.tracks.get(pos),isPl?g:null);return true;});
        LinearLayout wrap=new LinearLayout(this);wrap.setOrientation(LinearLayout.VERTICAL);
        TextView play=tv("▶  تشغيل الكل ("+g.tracks.size()+")",15,0xFF000000,true);play.setBackground(grad(20));play.setGravity(Gravity.CENTER);play.setPadding(0,dp(11),0,dp(11));
        LinearLayout.LayoutParams plp=new LinearLayout.LayoutParams(-1,-2);plp.topMargin=dp(8);plp.bottomMargin=dp(8);
        play.setOnClickListener(v->{if(svc!=null&&!g.tracks.isEmpty())svc.play(g.tracks,0);});
        wrap.addView(play,plp);
        if(g.tracks.isEmpty()){TextView e=tv("فاضية. اضغط مطولاً على أي أغنية وأضفها.",14,SUB,false);e.setPadding(dp(6),dp(10),dp(6),0);wrap.addView(e);}
        wrap.addView(lv,new LinearLayout.LayoutParams(-1,0,1));
        showPage("group",g.label,wrap);
    }

    void openQueue(){if(svc==null)return;ListView lv=new ListView(this);configList(lv);lv.setAdapter(new QueueAdapter());showPage("queue","قائمة الانتظار",lv);}
    void refreshQueuePage(){if(pageOpen&&pageKind.equals("queue")){View first=pageBody.getChildCount()>0?pageBody.getChildAt(0):null;if(first instanceof ListView)((BaseAdapter)((ListView)first).getAdapter()).notifyDataSetChanged();}}

    // ================= الإعدادات =================
    void openSettings(){ showPage("settings","الإعدادات",buildSettings()); }
    void refreshSettings(){ if(pageOpen&&pageKind.equals("settings")){pageBody.removeAllViews();pageBody.addView(buildSettings(),new FrameLayout.LayoutParams(-1,-1));} }

    TextView section(String t){TextView v=tv(t,13,A2,true);v.setPadding(dp(6),dp(18),dp(6),dp(6));return v;}
    View row(String title,String value,Runnable act){
        LinearLayout r=new LinearLayout(this);r.setGravity(Gravity.CENTER_VERTICAL);r.setBackground(round(SURF,16));r.setPadding(dp(16),dp(13),dp(16),dp(13));
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.topMargin=dp(6);r.setLayoutParams(lp);
        TextView a=tv(title,15,TXT,false);a.setLayoutParams(new LinearLayout.LayoutParams(0,-2,1));
        TextView b=tv(value,13,A2,true);r.addView(a);r.addView(b);
        if(act!=null)r.setOnClickListener(v->act.run());return r;
    }
    View sw(String title,final String key,boolean def,final Runnable after){
        LinearLayout r=new LinearLayout(this);r.setGravity(Gravity.CENTER_VERTICAL);r.setBackground(round(SURF,16));r.setPadding(dp(16),dp(8),dp(16),dp(8));
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.topMargin=dp(6);r.setLayoutParams(lp);
        TextView a=tv(title,15,TXT,false);a.setLayoutParams(new LinearLayout.LayoutParams(0,-2,1));
        Switch sw=new Switch(this);sw.setChecked(sp.getBoolean(key,def));
        sw.setOnCheckedChangeListener((b,c)->{sp.edit().putBoolean(key,c).apply();if(after!=null)after.run();});
        r.addView(a);r.addView(sw);return r;
    }
    View slider(String title,final int max,int val,final Pick p){
        LinearLayout c=new LinearLayout(this);c.setOrientation(LinearLayout.VERTICAL);c.setBackground(round(SURF,16));c.setPadding(dp(16),dp(10),dp(16),dp(8));
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.topMargin=dp(6);c.setLayoutParams(lp);
        c.addView(tv(title,13,SUB,false));
        final SeekBar s=new SeekBar(this);s.setMax(max);s.setProgress(Math.max(0,Math.min(max,val)));
        s.setProgressTintList(android.content.res.ColorStateList.valueOf(A2));s.setThumbTintList(android.content.res.ColorStateList.valueOf(0xFFFFFFFF));s.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar a,int b,boolean d){}public void onStartTrackingTouch(SeekBar a){}public void onStopTrackingTouch(SeekBar a){p.on(s.getProgress());}});
        c.addView(s);return c;
    }

    View buildSettings(){
        ScrollView sc=new ScrollView(this);sc.setVerticalScrollBarEnabled(false);
        LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);l.setPadding(0,0,0,dp(30));sc.addView(l);

        l.addView(section("المظهر"));
        l.addView(row("لون التطبيق",ACCENT_NAMES[Math.max(0,Math.min(ACCENTS.length-1,sp.getInt("accent",0)))],()->choose("لون التطبيق",ACCENT_NAMES,sp.getInt("accent",0),new Pick(){public void on(int i){sp.edit().putInt("accent",i).apply();recreate();}})));
        l.addView(sw("وضع AMOLED (أسود تماماً)","amoled",false,new Runnable(){public void run(){recreate();}}));
        l.addView(sw("اعرض الصورة","avatar",true,new Runnable(){public void run(){recreate();}}));
        l.addView(row("اسم العرض",dispName(),new Runnable(){public void run(){askText("اسم العرض","اكتب اسمك أو أي اسم",sp.getString("pname",""),new Consumer<String>(){public void accept(String n){sp.edit().putString("pname",n).apply();recreate();}});}}));
        l.addView(row("صورة الملف الشخصي",avFile().exists()?"صورتك":"الأصلية",new Runnable(){public void run(){pickAvatar();}}));
        if(avFile().exists())l.addView(row("الرجوع للصورة الأصلية","رجوع",new Runnable(){public void run(){avFile().delete();recreate();}}));

        l.addView(section("الصوت"));
        final float sr=sp.getFloat("speed",1f);
        l.addView(row("سرعة التشغيل",sr+"x",new Runnable(){public void run(){String[] it=new String[SPEEDS.length];int cur=2;for(int i=0;i<SPEEDS.length;i++){it[i]=SPEEDS[i]+"x";if(SPEEDS[i]==sr)cur=i;}choose("سرعة التشغيل (للأغاني بس)",it,cur,new Pick(){public void on(int i){sp.edit().putFloat("speed",SPEEDS[i]).apply();if(svc!=null)svc.applySpeed();refreshSettings();}});}}));
        l.addView(row("مؤقت النوم",sleepText(),new Runnable(){public void run(){choose("مؤقت النوم",new String[]{"إيقاف","15 دقيقة","30 دقيقة","45 دقيقة","60 دقيقة","90 دقيقة"},-1,new Pick(){public void on(int i){if(svc!=null)svc.setSleepMinutes(SLEEPS[i]);refreshSettings();}});}}));

        if(svc!=null&&svc.eq!=null){
            final PlayerService s=svc;
            l.addView(sw("تفعيل الإكوالايزر والمؤثرات","eq_on",false,new Runnable(){public void run(){s.applyFx();}}));
            try{
                final short bands=s.eq.getNumberOfBands();
                final short[] rng=s.eq.getBandLevelRange();
                // إعدادات مسبقة
                final int npre=s.eq.getNumberOfPresets();
                String[] pn=new String[npre];for(short i=0;i<npre;i++)pn[i]=s.eq.getPresetName(i);
                int curPre=sp.getInt("eq_preset",-1);
                String curName=npre>0?(curPre>=0&&curPre<npre?pn[curPre]:"مخصص"):"-";
                l.addView(row("الإعداد المسبق",curName,npre==0?null:new Runnable(){public void run(){choose("اختار إعداد",pn,curPre,new Pick(){public void on(int i){try{s.eq.usePreset((short)i);
                    // حفظ قيم النطاقات بعد تطبيق الإعداد
                    SharedPreferences.Editor ed=sp.edit().putInt("eq_preset",i);
                    for(short k=0;k<bands;k++)ed.putInt("eq_b"+k,s.eq.getBandLevel(k));
                    ed.putBoolean("eq_on",true).apply();s.applyFx();}catch(Throwable t){}refreshSettings();}});}}));
                for(short b=0;b<bands;b++){
                    final short band=b;
                    int freq=s.eq.getCenterFreq(b)/1000;
                    String hz=freq>=1000?(freq/1000f)+" kHz":freq+" Hz";
                    int cur=sp.getInt("eq_b"+b,s.eq.getBandLevel(b));
                    l.addView(slider(hz,rng[1]-rng[0],cur-rng[0],new Pick(){public void on(int v){sp.edit().putInt("eq_b"+band,rng[0]+v).putInt("eq_preset",-1).apply();s.applyFx();}}));
                }
            }catch(Throwable t){l.addView(row("الإكوالايزر","غير مدعوم",null));}
            if(s.bb!=null)l.addView(slider("تعزيز الباس",1000,sp.getInt("bb",0),new Pick(){public void on(int v){sp.edit().putInt("bb",v).apply();s.applyFx();}}));
            if(s.vz!=null)l.addView(slider("الصوت المحيطي (Virtualizer)",1000,sp.getInt("vz",0),new Pick(){public void on(int v){sp.edit().putInt("vz",v).apply();s.applyFx();}}));
        }else{
            l.addView(row("الإكوالايزر والباس","شغّل أي أغنية الأول عشان يظهروا",null));
        }

        l.addView(section("التشغيل"));
        l.addView(sw("فتح شاشة التشغيل عند اختيار أغنية","opennp",true,null));
        l.addView(sw("كمّل من آخر أغنية ومكانها عند فتح التطبيق","resume",true,null));
        l.addView(sw("إيقاف مؤقت عند فصل السماعة","noisy",true,null));

        l.addView(section("المكتبة"));
        l.addView(sw("اعرض كل الملفات الصوتية (بدون فلترة التسجيلات)","showall",false,new Runnable(){public void run(){scanLocal();}}));
        l.addView(row("ترتيب الأغاني",SORTS[sp.getInt("sort",2)],new Runnable(){public void run(){choose("ترتيب الأغاني",SORTS,sp.getInt("sort",2),new Pick(){public void on(int i){sp.edit().putInt("sort",i).apply();applySort(local);filter();refreshSettings();}});}}));
        int ml=sp.getInt("minlen",60);
        l.addView(row("أقل مدة للأغنية",ml==0?"بدون":ml+" ثانية",new Runnable(){public void run(){String[] it=new String[MINLENS.length];int cur=2;for(int i=0;i<MINLENS.length;i++){it[i]=MINLENS[i]==0?"بدون":MINLENS[i]+" ثانية";if(MINLENS[i]==ml)cur=i;}choose("أقل مدة للأغنية",it,cur,new Pick(){public void on(int i){sp.edit().putInt("minlen",MINLENS[i]).apply();scanLocal();refreshSettings();}});}}));
        String excl=sp.getString("excl","");
        l.addView(row("فولدرات مستبعدة",excl.isEmpty()?"مفيش":"محدد",new Runnable(){public void run(){askText("فولدرات مستبعدة","اكتب جزء من اسم الفولدر، كل واحد في سطر",excl,new Consumer<String>(){public void accept(String n){sp.edit().putString("excl",n).apply();scanLocal();refreshSettings();}});}}));
        l.addView(row("إعادة فحص الأغاني","فحص الآن",new Runnable(){public void run(){scanLocal();toast("جاري الفحص");}}));
        TextView tip=tv("الفلترة الافتراضية: بتعرض الأغاني بس وبتخفي التسجيلات الصوتية ورسائل الواتس وتسجيل المكالمات وأي ملف أقصر من الحد.",12,SUB,false);
        tip.setPadding(dp(6),dp(8),dp(6),0);l.addView(tip);

        TextView ab=tv(dispName()+" 1.9\nالواجهة عربية من اليمين لليسار. أزرار السماعة (تشغيل/إيقاف/التالي/السابق) بتشتغل من خلال جلسة الوسائط.",12,SUB,false);
        ab.setPadding(dp(6),dp(12),dp(6),0);l.addView(ab);
        return sc;
    }

    String sleepText(){ if(svc==null||svc.sleepAt<=0)return "مقفول"; long ms=svc.sleepAt-System.currentTimeMillis(); long m=ms/60000+1; return m>0?"باقي "+m+" د":"مقفول";}

    void applyDebug(){dbg.setVisibility(View.GONE);}
    String audioPerm(){return Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU?Manifest.permission.READ_MEDIA_AUDIO:Manifest.permission.READ_EXTERNAL_STORAGE;}
    boolean granted(){return checkSelfPermission(audioPerm())==PackageManager.PERMISSION_GRANTED;}
    boolean shouldAsk(){return !granted()&&!sp.getBoolean("asked",false);}
    void askPerms(){
        ArrayList<String> need=new ArrayList<>();
        if(!granted()&&(!sp.getBoolean("asked",false)||shouldShowRequestPermissionRationale(audioPerm())))need.add(audioPerm());
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED&&!sp.getBoolean("askedN",false))need.add(Manifest.permission.POST_NOTIFICATIONS);
        if(!need.isEmpty()){if(need.contains(audioPerm()))sp.edit().putBoolean("asked",true).apply();sp.edit().putBoolean("askedN",true).apply();requestPermissions(need.toArray(new String[0]),1);}
        else scanLocal();
    }
    String dbgPerm="";
    @Override public void onRequestPermissionsResult(int c,String[] p,int[] r){scanLocal();}

    void scanLocal(){
        applyDebug(); dbgPerm="perm("+audioPerm().replace("android.permission.","")+")="+(granted()?"GRANTED":"DENIED")+" sdk="+Build.VERSION.SDK_INT;
        if(!granted()){
            localMsg.setText("محتاج إذن الوصول للموسيقى عشان أعرض أغاني الموبايل. الإنترنت والراديو شغالين عادي.");
            btnPerm.setText(shouldAsk()?"اطلب الإذن":"فتح إعدادات الإذن"); btnPerm.setVisibility(View.VISIBLE);
            dbg.setText(dbgPerm+" | rows=0"); return;
        }
        btnPerm.setVisibility(View.GONE); localMsg.setText("جاري البحث عن الأغاني..."); dbg.setText(dbgPerm);
        final boolean showAll=sp.getBoolean("showall",false);
        final int minLen=sp.getInt("minlen",60)*1000; final String excl=sp.getString("excl","");
        new Thread(new Runnable(){public void run(){
            List<Track> r=new ArrayList<>(); StringBuilder log=new StringBuilder();
            try{
                Uri tbl= Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q?MediaStore.Audio.Media.getContentUri("external"):MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                if(showAll){
                    r=query(tbl,"mime_type LIKE 'audio/%'",log,"A",true,0,"");
                }else{
                    // خطوة 1: is_music=1 و مستبعد التسجيلات
                    String base="mime_type LIKE 'audio/%' AND is_music!=0";
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) base+=" AND is_recording=0";
                    r=query(tbl,base,log,"M",false,minLen,excl);
                    // خطوة 2: لو فاضي نشيل is_recording
                    if(r.isEmpty()&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) r=query(tbl,"mime_type LIKE 'audio/%' AND is_music!=0",log,"M2",false,minLen,excl);
                    // خطوة 3: لو لسه فاضي نشيل is_music
                    if(r.isEmpty()) r=query(tbl,"mime_type LIKE 'audio/%'",log,"A",false,minLen,excl);
                }
                if(r.isEmpty()){r=query(tbl,null,log,"B",showAll,showAll?0:minLen,showAll?"":excl);}
                if(r.isEmpty()&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){r=query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,null,log,"C",showAll,showAll?0:minLen,showAll?"":excl);}
                if(r.isEmpty()){r=query(MediaStore.Files.getContentUri("external"),"media_type=2",log,"D",showAll,showAll?0:minLen,showAll?"":excl);}
            }catch(Throwable t){log.append(" ERR:"+t.getClass().getSimpleName()+":"+t.getMessage());}
            final String l=log.toString();final List<Track> fr=r; applySort(fr);
            runOnUiThread(new Runnable(){public void run(){local=fr;buildGroups();
                localMsg.setText(fr.isEmpty()?"مفيش أغاني لقيتها. جرب إعدادات > اعرض كل الملفات الصوتية.":fr.size()+" أغنية");
                dbg.setText(dbgPerm+" | rows="+fr.size()+" | "+l+(showAll?"| showAll":""));
                filter();refreshHome();}});
        }}).start();
    }
    static boolean isRecordingPath(String path, String name){
        if(path==null) path=""; path=path.toLowerCase(Locale.ROOT);
        String nm=name==null?"":name.toLowerCase(Locale.ROOT);
        String[] blk={"/recordings","/recording","/voice recorder","/voicerecorder","/voice recorders","/voice","/sound recorder","/soundrecorder","/call","whatsapp audio","whatsapp voice","voice notes","/ptt","callrecord","call recording","/notifications","/ringtones","/alarms","/telegram audio"};
        for(String s:blk) if(path.contains(s)) return true;
        if(nm.startsWith("ptt-")||(nm.startsWith("aud-")&&nm.contains("-wa"))||nm.matches(".*-wa\\d+\\..*")) return true;
        if(nm.startsWith("voice ")||nm.startsWith("record")||nm.startsWith("call_")||nm.startsWith("new recording")) return true;
        return false;
    }
    List<Track> query(Uri tbl,String where,StringBuilder log,String tag,boolean showAll,int minLen,String excl){
        final ArrayList<Track> out=new ArrayList<>();
        try{
            String[] cols={MediaStore.Audio.Media._ID,MediaStore.Audio.Media.TITLE,MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM,MediaStore.Audio.Media.DURATION,MediaStore.Audio.Media.SIZE,
                    MediaStore.Audio.Media.DATE_ADDED,MediaStore.Audio.Media.DATA};
            Cursor c=getContentResolver().query(tbl,cols,where,null,MediaStore.Audio.Media.DATE_ADDED+" DESC");
            if(c==null)return out;
            int iId=c.getColumnIndex(MediaStore.Audio.Media._ID);
            int iTi=c.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int iAr=c.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int iAl=c.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            int iDu=c.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int iSi=c.getColumnIndex(MediaStore.Audio.Media.SIZE);
            int iDa=c.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
            int iPa=c.getColumnIndex(MediaStore.Audio.Media.DATA);
            int n=0;
            while(c.moveToNext()){n++;
                long id=c.getLong(iId);
                String path=iPa>=0?c.getString(iPa):null;
                String title=iTi>=0?c.getString(iTi):null;
                if(!showAll&&isRecordingPath(path,title)) continue;
                if(!excl.isEmpty()&&path!=null){
                    String pl=path.toLowerCase(Locale.ROOT); boolean skip=false;
                    for(String ex:excl.split("\n")){String t=ex.trim();if(!t.isEmpty()&&pl.contains(t.toLowerCase(Locale.ROOT))){skip=true;break;}}
                    if(skip)continue;
                }
                int dur=iDu>=0&&!c.isNull(iDu)?c.getInt(iDu):0;
                if(dur>0&&dur<minLen)continue;
                long sz=iSi>=0&&!c.isNull(iSi)?c.getLong(iSi):0;
                long added=iDa>=0&&!c.isNull(iDa)?c.getLong(iDa):0;
                String name,artist,album;
                if(iTi>=0&&!c.isNull(iTi)&&!c.getString(iTi).trim().isEmpty()){
                    name=c.getString(iTi); artist=iAr>=0?c.getString(iAr):null;
                }else{
                    name=path!=null?path.substring(path.lastIndexOf('/')+1):("Audio "+n);
                    artist=null;int di=name.lastIndexOf('.');if(di>0)name=name.substring(0,di);
                }
                album=(iAl>=0&&!c.isNull(iAl))?c.getString(iAl):"غير معروف";
                if(artist==null||artist.equals("<unknown>")||artist.trim().isEmpty())artist="غير معروف";
                out.add(new Track(name,artist,Uri.withAppendedPath(tbl,String.valueOf(id)).toString(),false,dur,sz,added,artist,album));
            }
            c.close();
            log.append(" "+tag+":"+n+"/"+out.size());
        }catch(Throwable t){ log.append(" qERR["+tag+"]:"+t.getClass().getSimpleName()+":"+t.getMessage()); }
        return out;
    }

    void applySort(List<Track> l){
        final int s=sp.getInt("sort",2);
        Collections.sort(l,new Comparator<Track>(){public int compare(Track a,Track b){
            switch(s){case 1:{int r=a.sub.compareToIgnoreCase(b.sub);return r!=0?r:a.title.compareToIgnoreCase(b.title);}
                case 2:return b.added>a.added?1:(b.added==a.added?0:-1);
                case 3:return b.dur>a.dur?1:(b.dur==a.dur?0:-1);default:return a.title.compareToIgnoreCase(b.title);}
        }});
    }
    void buildGroups(){
        LinkedHashMap<String,Group> ar=new LinkedHashMap<>(), al=new LinkedHashMap<>();
        for(Track t:local){
            Group a=ar.get(t.sub); if(a==null){a=new Group();a.name=t.sub;a.label=t.sub;ar.put(t.sub,a);} a.tracks.add(t);
            String key=t.album+"\u0001"+t.sub; Group b=al.get(key); if(b==null){b=new Group();b.name=key;b.label=t.album+" · "+t.sub;al.put(key,b);} b.tracks.add(t);
        }
        artists.clear();artists.addAll(ar.values());albums.clear();albums.addAll(al.values());
        Comparator<Group> c=new Comparator<Group>(){public int compare(Group a,Group b){
            if(a.name.equals("غير معروف"))return 1;if(b.name.equals("غير معروف"))return -1;return a.label.compareToIgnoreCase(b.label);}};
        Collections.sort(artists,c);Collections.sort(albums,c);
        adArtists.notifyDataSetChanged();adAlbums.notifyDataSetChanged();
    }
    void filter(){
        String q=search.getText().toString().trim().toLowerCase(); shown.clear();
        homeSkip=0;
        // بحث فارغ + ترتيب حسب الأحدث = صفحة رئيسية (أول 10 ظاهرين في البلوكات فوق)
        if(q.isEmpty()&&sp.getInt("sort",2)==2&&local.size()>10){
            homeSkip=10;
            shown.addAll(local.subList(10,local.size()));
        } else {
            for(Track t:local) if(q.isEmpty()||t.title.toLowerCase().contains(q)||t.sub.toLowerCase().contains(q)) shown.add(t);
        }
        // نخفي كروت البلوكات لما نبحث عشان القائمة تبان
        homeBox.setVisibility(q.isEmpty()?View.VISIBLE:View.GONE);
        adLocal.notifyDataSetChanged();
    }

    void refreshHome(){
        homeBox.removeAllViews();
        ArrayList<Track> favL=new ArrayList<>(Store.loadPl(sp).get(Store.FAV));
        Collections.reverse(favL);
        if(!favL.isEmpty()){
            homeBox.addView(carousel("المفضلة ❤",new ArrayList<>(favL.subList(0,Math.min(15,favL.size()))),new Runnable(){public void run(){Group g=new Group();g.fav=true;g.name=Store.FAV;g.label="المفضلة";g.tracks.addAll(Store.loadPl(sp).get(Store.FAV));showGroupPage(g);}}));}
        ArrayList<Track> nw=new ArrayList<>(local); Collections.sort(nw,new Comparator<Track>(){public int compare(Track a,Track b){return b.added>a.added?1:(b.added==a.added?0:-1);}});
        final ArrayList<Track> newSlice=new ArrayList<>(nw.subList(0,Math.min(10,nw.size())));
        if(!newSlice.isEmpty()) homeBox.addView(carousel("جديد 🆕",newSlice,new Runnable(){public void run(){Group g=new Group();g.label="أضيف حديثاً";g.name="__new";g.tracks.addAll(nw);showGroupPage(g);}}));
        ArrayList<Track> rec=new ArrayList<>();
        for(String u:sp.getString("recent","").split("\n")){if(u.isEmpty())continue;Track t=Store.de(u);if(t!=null)rec.add(t);}
        if(!rec.isEmpty()) homeBox.addView(carousel("اتشغل مؤخراً",rec,new Runnable(){public void run(){Group g=new Group();g.name="__recent";g.label="اتشغل مؤخراً";g.tracks.addAll(rec);showGroupPage(g);}}));
    }

    View carousel(String title,List<Track> items,Runnable seeAll){
        LinearLayout wrap=new LinearLayout(this);wrap.setOrientation(LinearLayout.VERTICAL);
        LinearLayout head=new LinearLayout(this);head.setGravity(Gravity.CENTER_VERTICAL);head.setMinimumHeight(dp(52));
        head.setPadding(dp(10),dp(6),dp(8),dp(6));
        LinearLayout.LayoutParams hlp=new LinearLayout.LayoutParams(-1,-2);hlp.topMargin=dp(6);head.setLayoutParams(hlp);
        TextView tt=tv(title,18,TXT,true);tt.setLayoutParams(new LinearLayout.LayoutParams(0,-2,1));
        head.addView(tt);
        if(seeAll!=null){
            TextView sa=tv("عرض الكل  ‹",14,0xFF000000,true);sa.setPadding(dp(14),dp(8),dp(14),dp(8));
            sa.setBackground(grad(18));sa.setGravity(Gravity.CENTER);head.addView(sa);
            head.setBackground(new android.graphics.drawable.RippleDrawable(
                    android.content.res.ColorStateList.valueOf(0x44FFFFFF),
                    round(0x14FFFFFF,16),round(0xFFFFFFFF,16)));
            head.setClickable(true);
            head.setOnClickListener(v->seeAll.run());
        }
        wrap.addView(head);
        HorizontalScrollView hs=new HorizontalScrollView(this);hs.setHorizontalScrollBarEnabled(false);
        LinearLayout row=new LinearLayout(this);row.setPadding(dp(2),0,dp(2),0);
        for(int i=0;i<items.size();i++){
            final Track t=items.get(i); final int pos=i;
            LinearLayout col=new LinearLayout(this);col.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams clp=new LinearLayout.LayoutParams(dp(132),ViewGroup.LayoutParams.WRAP_CONTENT);clp.setMargins(dp(5),0,dp(5),0);col.setLayoutParams(clp);
            ImageView art=artView(132,22);
            art.setLayoutParams(new LinearLayout.LayoutParams(dp(132),dp(132)));
            loadArtInto(art,t,256);
            TextView tv=tv(t.title,13,TXT,true);tv.setSingleLine(true);tv.setEllipsize(TextUtils.TruncateAt.END);tv.setPadding(dp(2),dp(6),dp(2),0);
            TextView su=tv(t.sub,11,SUB,false);su.setSingleLine(true);su.setEllipsize(TextUtils.TruncateAt.END);su.setPadding(dp(2),0,dp(2),0);
            col.addView(art);col.addView(tv);col.addView(su);
            col.setOnClickListener(v->{pulse(v);if(svc!=null){svc.play(items,pos);openNP();}});
            row.addView(col);
        }
        hs.addView(row);wrap.addView(hs);return wrap;
    }

    public void onChanged(){
        if(svc==null)return;Track c=svc.current();boolean play=svc.isPlaying()||(svc.wantPlay&&svc.loading);
        if(c!=null){npTitle.setText(c.title);npSub.setText(svc.loading?"جاري التحميل...":c.sub);ovTitle.setText(c.title);ovSub.setText(svc.loading?"جاري التحميل...":c.sub);
            if(!c.uri.equals(artFor)){artFor=c.uri;
                Bitmap bm=ArtCache.peek(c,512);
                if(bm!=null){setArt(npArt,bm);setArt(ovArt,bm);}
                else{setArt(npArt,null);setArt(ovArt,null);
                    if(c.local){pool.execute(new Runnable(){public void run(){final Bitmap b=ArtCache.load(MainActivity.this,c,512);if(b!=null)runOnUiThread(new Runnable(){public void run(){if(c.uri.equals(artFor)){setArt(npArt,b);setArt(ovArt,b);}}});}});}}
                // تحديث صف (اتشغل مؤخراً) بعد ما الأغنية تتسجل
                if(curTab==0 && !c.live){
                    h.postDelayed(new Runnable(){public void run(){refreshHome();}},600);
                }
            }}
        updateFavIcon();
        mPlay.setImageResource(play?R.drawable.ic_pause:R.drawable.ic_play);
        oPlay.setImageResource(play?R.drawable.ic_pause:R.drawable.ic_play);
        oShuf.setColorFilter(svc.shuffle?A2:SUB);oRep.setColorFilter(svc.repeat>0?A2:SUB);
        oRep.setImageResource(svc.repeat==2?R.drawable.ic_repeat_one:R.drawable.ic_repeat);
        boolean nodata = c==null || c.live || svc.dur()==0;
        seek.setEnabled(!nodata);
        tDur.setText(nodata?(c!=null&&c.live?"بث مباشر":"0:00"):fmt(svc.dur()));
        // من غير مدة معروفة نرجّع الشريط لحالته الفاضية
        if(nodata){seek.setMax(1);seek.setProgress(0);tPos.setText("");miniProg.setProgress(0);}
        else{seek.setMax(svc.dur());if(!dragging){seek.setProgress(svc.pos());tPos.setText(fmt(svc.pos()));} miniProg.setProgress(svc.dur()>0?(int)(svc.pos()*1000L/svc.dur()):0);}
        adLocal.notifyDataSetChanged();adNet.notifyDataSetChanged();refreshQueuePage();
    }
    public void onError(String m){Toast.makeText(this,m,Toast.LENGTH_LONG).show();}

    void configList(ListView lv){lv.setDividerHeight(0);lv.setSelector(new TransparentDrawable());}

    public class TrackAdapter extends BaseAdapter{
        List<Track> items; TrackAdapter(List<Track> i){items=i;}
        public int getCount(){return items.size();}
        public Object getItem(int i){return items.get(i);}
        public long getItemId(int i){return i;}
        public View getView(int i,View v,ViewGroup p){
            final Track t=items.get(i); Track cur=svc==null?null:svc.current(); boolean act=cur!=null&&cur.uri.equals(t.uri);
            LinearLayout d=new LinearLayout(MainActivity.this); d.setGravity(Gravity.CENTER_VERTICAL); d.setPadding(dp(10),dp(8),dp(6),dp(8));
            d.setBackground(round(act?blend(A1,BG,0.3f):BG,16));
            ImageView art=artView(48,12);if(t.local)loadArtInto(art,t,128);
            LinearLayout tx=new LinearLayout(MainActivity.this);tx.setOrientation(LinearLayout.VERTICAL);tx.setPadding(dp(12),0,dp(8),0);tx.setLayoutParams(new LinearLayout.LayoutParams(0,-2,1));
            TextView a=tv(t.title,15,act?0xFFC9B8FF:TXT,true);a.setSingleLine(true);a.setEllipsize(TextUtils.TruncateAt.END);
            TextView b=tv(t.sub,12,SUB,false);b.setSingleLine(true);b.setEllipsize(TextUtils.TruncateAt.END);
            tx.addView(a);tx.addView(b);
            boolean fav=favs.contains(t.uri);ImageView fb=icon(fav?R.drawable.ic_fav:R.drawable.ic_fav_off,48,12);
            fb.setColorFilter(fav?A2:SUB);bindHeart(fb,t);
            d.addView(art);d.addView(tx);d.addView(fb);
            d.setLayoutParams(new android.widget.AbsListView.LayoutParams(-1,-2));return d;}
    }
    public class GroupAdapter extends BaseAdapter{
        List<Group> items; GroupAdapter(List<Group> i){items=i;}
        public int getCount(){return items.size();}
        public Object getItem(int i){return items.get(i);}
        public long getItemId(int i){return i;}
        public View getView(int i,View v,ViewGroup p){
            Group g=items.get(i);
            LinearLayout d=new LinearLayout(MainActivity.this); d.setGravity(Gravity.CENTER_VERTICAL); d.setPadding(dp(10),dp(8), dp(12),dp(8));
            d.setBackground(round(BG,16));
            ImageView art=artView(52,14);
            if(g.fav){art.setImageResource(R.drawable.ic_fav);art.setScaleType(ImageView.ScaleType.CENTER);art.setColorFilter(A2);}
            else if(!g.tracks.isEmpty()&&g.tracks.get(0).local)loadArtInto(art,g.tracks.get(0),128);
            LinearLayout tx=new LinearLayout(MainActivity.this);tx.setOrientation(LinearLayout.VERTICAL);tx.setPadding(dp(12),0,dp(8),0);tx.setLayoutParams(new LinearLayout.LayoutParams(0,-2,1));
            TextView a=tv(g.label,16,TXT,true);a.setSingleLine(true);a.setEllipsize(TextUtils.TruncateAt.END);
            TextView b=tv(g.tracks.size()+" أغنية",12,SUB,false);
            tx.addView(a);tx.addView(b);
            d.addView(art);d.addView(tx);d.setLayoutParams(new android.widget.AbsListView.LayoutParams(-1,-2));return d;}
    }
    public class QueueAdapter extends BaseAdapter{
        public int getCount(){return svc==null?0:svc.getQueue().size();}
        public Object getItem(int i){return i;} public long getItemId(int i){return i;}
        public View getView(int i,View v,ViewGroup p){
            final Track t=svc.getQueue().get(i); final boolean act=svc.current()==t;
            LinearLayout d=new LinearLayout(MainActivity.this); d.setGravity(Gravity.CENTER_VERTICAL); d.setPadding(dp(12),dp(6),dp(6),dp(6));
            d.setBackground(round(act?blend(A1,BG,0.3f):BG,14));
            TextView num=tv(String.valueOf(i+1),13,act?A2:SUB,true);num.setLayoutParams(new LinearLayout.LayoutParams(dp(28),-2));
            LinearLayout tx=new LinearLayout(MainActivity.this);tx.setOrientation(LinearLayout.VERTICAL);tx.setLayoutParams(new LinearLayout.LayoutParams(0,-2,1));
            TextView a=tv(t.title,14,act?0xFFC9B8FF:TXT,true);a.setSingleLine(true);a.setEllipsize(TextUtils.TruncateAt.END);
            TextView b=tv(t.sub,11,SUB,false);b.setSingleLine(true);
            tx.addView(a);tx.addView(b);
            ImageView up=icon(R.drawable.ic_up,40,9),dn=icon(R.drawable.ic_down,40,9),rm=icon(R.drawable.ic_close,40,10);
            up.setOnClickListener(x->{if(svc!=null)svc.moveItem(i,i-1);});
            dn.setOnClickListener(x->{if(svc!=null)svc.moveItem(i,i+1);});
            rm.setOnClickListener(x->{if(svc!=null)svc.removeAt(i);});
            d.setOnClickListener(x->{if(svc!=null)svc.jumpTo(i);});
            d.addView(num);d.addView(tx);d.addView(up);d.addView(dn);d.addView(rm);
            d.setLayoutParams(new android.widget.AbsListView.LayoutParams(-1,-2));return d;}
    }

    public static class TransparentDrawable extends android.graphics.drawable.ColorDrawable{TransparentDrawable(){super(0);}}
    public static class Group{String name,label;List<Track> tracks=new ArrayList<>();boolean fav;}

    @Override protected void onResume(){super.onResume();h.post(tick);if(svc!=null){svc.setListener(this);onChanged();}scanLocal();}
    @Override protected void onPause(){super.onPause();h.removeCallbacks(tick);}
    @Override protected void onDestroy(){if(svc!=null)svc.setListener(null);if(bound)unbindService(conn);pool.shutdownNow();favExec.shutdown();super.onDestroy();}
    static String fmt(int ms){int s=ms/1000;return (s/60)+":"+String.format(Locale.US,"%02d",s%60);}
}
