package com.crm.followorder.dao.mapper;

import com.crm.rely.backend.core.pojo.table.FollowOrderRecordTable;
import com.crm.rely.backend.core.pojo.view.FollowOrderAbnormalRecordView;
import com.crm.rely.backend.core.pojo.view.FollowOrderCloseRecordView;
import com.crm.rely.backend.core.pojo.view.FollowOrderTimeRecordView;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface FollowOrderRecordMapper {

    /**
     * 新增交易记录
     *
     * @param followOrderRecord
     * @return
     */
    int add(FollowOrderRecordTable followOrderRecord);

    /**
     * 获取需要关闭的交易
     * @return
     */
    List<FollowOrderCloseRecordView> getCloseRecordView();

    /**
     * 更新平仓记录
     * @param closeRecordView
     * @return
     */
    int updateCloseRecord(FollowOrderCloseRecordView closeRecordView);

    /**
     * 更新平仓记录(多条)
     * @param closeRecordViews
     * @return
     */
    int updateCloseRecords(List<FollowOrderCloseRecordView> closeRecordViews);

    /**
     * 需要处理的平仓记录
     */
    List<FollowOrderRecordTable> selectCloseRecord(@Param("platform") String platform);


    /**
     * 修改成关闭状态
     * @param list
     * @return
     */
    int automaticUpdateCloseRecord(List<FollowOrderRecordTable> list);

    /**
     * 查询需要更换修改平仓时间记录
     * 平仓时间在出入金之间需要都插入下单
     */
    List<FollowOrderRecordTable> selectDealCloseTimeRecord(@Param("platform") String platform);

    /**
     * 更新出入金修正成功
     * @param list
     * @return
     */
    int automaticUpdateDealCloseTimeRecord(List<FollowOrderRecordTable> list);

    /**
     * 更新出入金修正成功
     * @param platform
     * @return
     */
    int updateCorrect(@Param("platform") String platform);

    /**
     * 更新下单盈利
     */
    List<FollowOrderRecordTable> selectCloseRecordProfit(@Param("platform") String platform);

    /**
     * 更新下单盈利
     * @param list
     * @return
     */
    int updateCloseRecordProfit(List<FollowOrderRecordTable> list);

    /**
     * 查询需要修正平仓记录
     */
    List<FollowOrderRecordTable> selectCorrectCloseRecord(@Param("platform") String platform);

    /**
     * 更新已经修正完成平仓记录
     * @param list
     * @return
     */
    int automaticCorrectCloseRecord(List<FollowOrderRecordTable> list);

    /**
     * 修改成功已平仓
     * @param time
     * @param platform
     * @return
     */
    int automaticUpdateForceCloseRecord(@Param("time") Date time,@Param("platform") String platform);

    /**
     * 待更新时间的下单记录
     * @param platform
     * @return
     */
    List<FollowOrderRecordTable> selectUpdateTradeRecord(@Param("platform") String platform);

    /**
     * 更新交易所开仓时间和平仓时间
     * @param list
     * @return
     */
    int automaticUpdateTradeRecord(List<FollowOrderRecordTable> list);

    /**
     * 获取异常操作记录
     * @param login
     * @return
     */
    List<FollowOrderAbnormalRecordView> getAbnormalRecordView(@Param("login") Long login);

    /**
     * 获取开仓成功所有的
     * @return
     */
    List<FollowOrderRecordTable> getAllTradeInsert();

    /**
     * 获取需要检查开仓时间的交易记录
     * @param platform
     * @return
     */
    List<FollowOrderRecordTable> selectTradeOpenTimeCheck(@Param("platform") String platform);

    /**
     * 更新开仓时间记录
     * @param list
     * @return
     */
    int tradeOpenTimeCheck(List<FollowOrderRecordTable> list);

    /**
     * 获取需要检查平仓时间的交易记录
     * @param platform
     * @return
     */
    List<FollowOrderRecordTable> selectTradeCloseTimeCheck(@Param("platform") String platform);

    /**
     * 更新平仓时间记录
     * @param list
     * @return
     */
    int tradeCloseTimeCheck(List<FollowOrderRecordTable> list);

    int updateOpenTimeRecord(FollowOrderTimeRecordView closeRecordView);

    /**
     * Supplies the views that updateOpenTimeRecord consumes.
     */
    List<FollowOrderTimeRecordView> getFollowOrderTimeRecordView();
}
