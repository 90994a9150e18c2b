/*
 * Finds the median order value per city and per province from fact_order_master, then writes each
 * city's median beside its province's median, with a comparison label, through
 * WriteUtils.writeToCK.
 */
package icu.wuhufly.dws

import icu.wuhufly.utils.{CreateUtils, LoadUtils, WriteUtils}

object citymidcmpprovince04 {
  def main(args: Array[String]): Unit = {
    val spark = CreateUtils.getSpark()
    val sc = spark.sparkContext
    LoadUtils.loadAll(spark)

    // Each order is numbered from both ends within its city and its province; order_id breaks ties
    // so the two numberings mirror each other. The largest ascending number is the group's order
    // count, which lets the median be picked without sorting again.
    spark.sql(
      """
        |select *, max(city_asc) over(partition by city) as max_city_count,
        |  max(province_asc) over(partition by province) as max_province_count
        |from (
        |select province,city,order_money,
        |  row_number() over(partition by city order by order_money, order_id) as city_asc,
        |  row_number() over(partition by city order by order_money desc, order_id desc) as city_desc,
        |  row_number() over(partition by province order by order_money, order_id) as province_asc,
        |  row_number() over(partition by province order by order_money desc, order_id desc) as province_desc
        |    from fact_order_master
        |) t1
        |""".stripMargin).createOrReplaceTempView("temp")

    // An odd-sized group keeps its one middle row, where both numbers meet, and an even-sized
    // group keeps the two rows whose numbers differ by one, which avg then averages. Orders 10,
    // 20, 30 and 40 number 2/3 and 3/2 at 20 and 30, giving 25.
    spark.sql(
      """
        |select province, avg(province_money) as province_money
        |from (
        |select province, order_money as province_money
        |  from temp
        |  where (province_asc = province_desc and max_province_count % 2 = 1)
        |  or (abs(province_asc-province_desc) = 1 and max_province_count % 2 = 0)
        |) t1
        |group by province
        |""".stripMargin).createOrReplaceTempView("province")

    // This applies the same selection to the city numbering; three orders 5, 7 and 9 keep only 7,
    // which is numbered 2 from both ends.
    spark.sql(
      """
        |select city, province, avg(city_money) as city_money
        |from (
        |select city, province, order_money as city_money
        |  from temp
        |  where (city_asc = city_desc and max_city_count % 2 = 1)
        |  or (abs(city_asc-city_desc) = 1 and max_city_count % 2 = 0)
        |) t1
        |group by city, province
        |""".stripMargin).createOrReplaceTempView("city")

    // The inner join on province gives each city its province's median, and the label compares the
    // two medians, so equality needs exactly equal values.
    val df = spark.sql(
      """
        |select t1.city as cityname, t1.city_money as citymidconsumption,
        |  t1.province as provincename, t2.province_money as provincemidconsumption,
        |  case when t1.city_money > t2.province_money then '高'
        |    when t1.city_money = t2.province_money then '相同'
        |    else '低' end as comparison
        |   from city t1
        |     join province t2
        |       on t1.province = t2.province
        |""".stripMargin)

    WriteUtils.writeToCK("citymidcmpprovince", df, "cityname")
    sc.stop()
  }
}
