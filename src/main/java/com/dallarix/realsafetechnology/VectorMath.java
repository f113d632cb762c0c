/*
 * Small float helpers for vector sums, Euclidean length and a three-component dot product.
 */
package com.dallarix.realsafetechnology;

class VectorMath {
    public static float sum(float[] e)
    {
        float s = 0;
        for(int i = 0; i < e.length; i++)
            s += e[i];
        return s;
    }

    public static float magnitude(float[] lhs)
    {
        float s = 0;
        for(int i = 0; i < lhs.length; i++)
            s += (lhs[i]*lhs[i]);
        return (float) Math.sqrt(s);
    }

    /**
     * Uses exactly the first three components, so arrays shorter than three throw and extra
     * components are ignored.
     */
    public static float dot(float[] lhs, float[] rhs)
    {
        return lhs[0] * rhs[0] + lhs[1] * rhs[1] + lhs[2] * rhs[2];
    }
}
