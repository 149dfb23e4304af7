/*
 * Replaces the player model's right arm and right sleeve with a two-segment bent arm while an aim
 * frame is active. render checks eligibility and otherwise draws the model unchanged. renderOwned
 * hides the two parts, draws the rest, then hands each hidden part to draw. draw captures every
 * cube face as pixel-space quads through Capture and cuts them at y=2 with clip. It moves each
 * vertex with deform onto the rig's shoulder-elbow or elbow-tip line, then blends that with the
 * part's normal position by the rig weight.
 */
package net.synenor.fabric.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.synenor.client.FugaAimRig;
import net.synenor.client.FugaRenderer;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_583;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;

import org.joml.Vector3f;

public final class FugaAimArms {
    private FugaAimArms(){}

    /**
     * True only when all of these hold: the model's class is exactly class_591 (subclasses fail),
     * the entity is a class_742 with an empty field_6174 equipment slot and is not a baby, and it
     * has a frame in phase 0 whose age gives a rig weight above zero.
     */
    public static boolean eligible(class_583<?> model,class_1309 entity,float partial){FugaRenderer.Frame f=FugaRenderer.frameFor(entity.method_5628(),partial);return model.getClass()==class_591.class&&entity instanceof class_742&&entity.method_6118(class_1304.field_6174).method_7960()&&!entity.method_6109()&&f!=null&&f.phase()==0&&FugaAimRig.weight(f.age())>0f;}
    /**
     * Falls back to the model's own render call when not eligible. Otherwise it looks the frame up
     * again for its age and passes the head's pitch on as the rig input.
     */
    public static void render(class_583<?> model,class_1309 entity,float partial,class_4587 pose,class_4588 vertices,int light,int overlay,int color){if(!eligible(model,entity,partial)){model.method_2828(pose,vertices,light,overlay,color);return;}class_591<?> player=(class_591<?>)model;var f=FugaRenderer.frameFor(entity.method_5628(),partial);renderOwned(player,f.age(),player.field_3398.field_3654,pose,vertices,light,overlay,color);}

    /**
     * Both parts' visibility flags are cleared so the model's normal render skips them, and only
     * parts that were visible beforehand are redrawn through draw. The finally block restores the
     * flags even if rendering throws, so the model is not left with hidden arms on later frames.
     */
    static void renderOwned(class_591<?> p,double age,float biped,class_4587 s,class_4588 v,int l,int o,int c){class_630[] p2={p.field_3401,p.field_3486};boolean[]old=new boolean[2];for(int i=0;i<2;i++){old[i]=p2[i].field_3665;p2[i].field_3665=false;}try{p.method_2828(s,v,l,o,c);for(int i=0;i<2;i++)if(old[i])draw(p2[i],true,age,biped,s,v,l,o,c);}finally{for(int i=0;i<2;i++)p2[i].field_3665=old[i];}}
    /**
     * A captured vertex in model pixel units. lerp interpolates position and texture coordinates
     * together, so a point cut from an edge keeps the texture location it had on that edge.
     */
    private record Vertex(class_243 p,float u,float vv){Vertex lerp(Vertex o,double t){return new Vertex(p.method_35590(o.p,t),(float)(u+(o.u-u)*t),(float)(vv+(o.vv-vv)*t));}}
    // Splits each cube at y=2 into an upper and a lower segment and bends them along the aim rig's joints, blended with the vanilla pose by the rig weight.
    static void draw(class_630 p,boolean two,double age,float biped,class_4587 s,class_4588 out,int l,int o,int c){if(p.field_38456)return;s.method_22903();try{class_4587 vanilla=new class_4587();p.method_22703(vanilla);p.method_35745(new class_4587(),(unused,path,slot,cube)->{List<List<Vertex>>quads=new ArrayList<>();cube.method_32089(new class_4587().method_23760(),new Capture(quads),l,o,c);double cx=(cube.field_3645+cube.field_3648)*.5,cz=(cube.field_3643+cube.field_3646)*.5;List<Vertex>top=quads.stream().filter(q->q.stream().allMatch(v->Math.abs(v.p.field_1351-q.get(0).p.field_1351)<.001)).min(Comparator.comparingDouble(q->q.get(0).p.field_1351)).orElseThrow();List<Vertex>bottom=quads.stream().filter(q->q.stream().allMatch(v->Math.abs(v.p.field_1351-q.get(0).p.field_1351)<.001)).max(Comparator.comparingDouble(q->q.get(0).p.field_1351)).orElseThrow();List<Vertex>topCap=top.stream().map(v->new Vertex(new class_243(v.p.field_1352,2,v.p.field_1350),v.u,v.vv)).toList();List<Vertex>bottomCap=bottom.stream().map(v->new Vertex(new class_243(v.p.field_1352,2,v.p.field_1350),v.u,v.vv)).toList();quads.add(topCap);quads.add(bottomCap);double[]bounds={-100,2,100};for(List<Vertex>q:quads){for(int section=0;section<2;section++){if(q==topCap&&section==0||q==bottomCap&&section==1)continue;List<Vertex>r=clip(clip(q,bounds[section],true),bounds[section+1],false);if(r.size()<3)continue;for(int i=1;i+1<r.size();i++){Vertex[]tri={r.get(0),r.get(i),r.get(i+1),r.get(i+1)};class_243[]q4=new class_243[4];for(int j=0;j<4;j++){Vertex src=tri[j];double sectionFloor=section==0?cube.field_3644:bounds[section],sectionCeil=section==1?cube.field_3647:bounds[section+1];class_243 arm=deform(src.p,section,two,age,biped,cx,cz,sectionFloor,sectionCeil);Vector3f vv=vanilla.method_23760().method_23761().transformPosition((float)src.p.field_1352/16f,(float)src.p.field_1351/16f,(float)src.p.field_1350/16f,new Vector3f());class_243 fugaPose=new class_243(vv.x,vv.y,vv.z);q4[j]=fugaPose.method_35590(arm.method_1021(.0625),FugaAimRig.weight(age));}
            // The horizontal faces with the smallest and largest y are copied flat onto y=2 as
            // caps, and a cube with no flat horizontal face makes orElseThrow fail. Every quad is
            // clipped into section 0 (y up to 2) and section 1 (y from 2). The smallest-y copy is
            // skipped in section 0 and the largest-y copy in section 1, so each cut face is closed
            // exactly once. Clipped polygons are fanned into triangles sent as quads with the last
            // vertex repeated. The normal is the cross product of the first two blended edges.
            class_243 n=q4[1].method_1020(q4[0]).method_1036(q4[2].method_1020(q4[0])).method_1029();for(int j=0;j<4;j++)out.method_56824(s.method_23760(),(float)q4[j].field_1352,(float)q4[j].field_1351,(float)q4[j].field_1350).method_39415(c).method_22913(tri[j].u,tri[j].vv).method_22922(o).method_60803(l).method_60831(s.method_23760(),(float)n.field_1352,(float)n.field_1351,(float)n.field_1350);}}}});}finally{s.method_22909();}}

    /**
     * Maps a pixel-space point onto the rig. Its y between floor and ceil sets how far along the
     * segment it sits: shoulder to elbow for segment 0, elbow to tip for segment 1. Its x and z
     * offsets from the cube centre are laid out across the segment on the side and up directions.
     * For a cube from y=-2 to 10, y=0 in segment 0 lands halfway from shoulder to elbow, and y=6
     * in segment 1 lands halfway from elbow to tip.
     */
    private static class_243 deform(class_243 point,int segment,boolean two,double age,float biped,double cx,double cz,double floor,double ceil){
        FugaAimRig.Joints j=FugaAimRig.joints(age,biped);
        class_243 a=segment==0?j.shoulder():j.elbow(),b=segment==0?j.elbow():j.tip(),axis=b.method_1020(a).method_1029(),side=axis.method_1036(new class_243(0,1,0)).method_1029();
        // When the segment runs nearly parallel to y, its cross product with the y axis has almost
        // no length, so the x axis is used as the side direction instead.
        if(side.method_1027()<.0001)side=new class_243(1,0,0);
        // up is perpendicular to both axis and side, giving an orthonormal frame around the
        // segment that carries the point's z offset.
        class_243 up=side.method_1036(axis).method_1029();
        return a.method_35590(b,(point.field_1351-floor)/(ceil-floor)).method_1019(side.method_1021(point.field_1352-cx)).method_1019(up.method_1021(point.field_1350-cz));
    }

    /**
     * Clips a polygon against the horizontal plane at y, keeping points at or above it when above
     * is true and at or below it otherwise. Each edge is walked from the previous vertex. Where an
     * edge crosses the plane an interpolated vertex is added, followed by the kept endpoint. Empty
     * input gives an empty list. An edge from y=0 to y=4 cut at 2 uses t=0.5.
     */
    private static List<Vertex>clip(List<Vertex>in,double y,boolean above){List<Vertex>out=new ArrayList<>();if(in.isEmpty())return out;Vertex a=in.get(in.size()-1);boolean ai=above?a.p.field_1351>=y:a.p.field_1351<=y;for(Vertex b:in){boolean bi=above?b.p.field_1351>=y:b.p.field_1351<=y;if(ai!=bi)out.add(a.lerp(b,(y-a.p.field_1351)/(b.p.field_1351-a.p.field_1351)));if(bi)out.add(b);a=b;ai=bi;}return out;}
    // Collects the cube's emitted vertices as quads, in model pixel units.
    private static final class Capture implements class_4588 {final List<List<Vertex>>q;final List<Vertex>pending=new ArrayList<>();class_243 p;Capture(List<List<Vertex>>q){this.q=q;}public class_4588 method_22912(float x,float y,float z){p=new class_243(x*16,y*16,z*16);return this;}public class_4588 method_22913(float u,float v){List<Vertex>os=pending;os.add(new Vertex(p,u,v));if(os.size()==4){q.add(List.copyOf(os));os.clear();}return this;}public class_4588 method_1336(int r,int g,int b,int a){return this;}public class_4588 method_60796(int a,int b){return this;}public class_4588 method_22921(int a,int b){return this;}public class_4588 method_22914(float x,float y,float z){return this;}}
}
